package com.mivorio.dev844351.app976472;

/**
 * Passes details for the captured item to handleAudioInfo.
 */
final class Audio611874$16 implements StreamInfoTask.Listener {
    final Audio611874 this$0;
    final AudioItem val$item;

    Audio611874$16(Audio611874 audio611874, AudioItem audioItem) {
        this.this$0 = audio611874;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev844351.app976472.StreamInfoTask.Listener
    public final void onStreamInfoLoaded(AudioInfo trackData) {
        Audio611874.handleAudioInfo(this.this$0, this.val$item, trackData);
    }

    @Override // com.mivorio.dev844351.app976472.StreamInfoTask.Listener
    public final void onError(String data, int status) {
        // Only statuses -3 and -1 keep the data in lastBadHtml. Other errors leave the earlier
        // value.
        if (status == -3 || status == -1) {
            this.this$0.lastBadHtml = data;
        }
    }
}
