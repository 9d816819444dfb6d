/*
 * Stream info listener for Audio611874 that forwards loaded details to handleAudioInfo. On a page
 * read or parse failure it records the URI on the owner.
 */
package com.mivorio.dev844351.app976472;

/**
 * Passes details for the captured item to handleAudioInfo.
 */
final class Audio611874TrackDetailsCallback implements StreamInfoTask.Listener {
    final Audio611874 owner;
    final AudioItem item;

    Audio611874TrackDetailsCallback(Audio611874 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(AudioInfo trackData) {
        // owner and item are the ones captured when the request was made, not the current
        // selection.
        Audio611874.handleAudioInfo(this.owner, this.item, trackData);
    }

    @Override
    public final void onError(String data, int status) {
        // Only these statuses keep the data in lastBadHtml. Other errors leave the earlier value.
        if (status == StreamInfoTask.ERROR_PAGE_NOT_PARSED
                || status == StreamInfoTask.ERROR_PAGE_NOT_READ) {
            this.owner.lastBadHtml = data;
        }
    }
}
