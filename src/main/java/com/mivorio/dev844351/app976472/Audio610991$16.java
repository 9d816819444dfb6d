package com.mivorio.dev844351.app976472;

/**
 * Download callback tied to one item; only onError changes state directly.
 */
final class Audio610991$16 implements StreamInfoTask.Listener {
    final AudioItem val$item;
    final Audio610991 this$0;

    Audio610991$16(Audio610991 audio610991, AudioItem audioitem) {
        this.this$0 = audio610991;
        this.val$item = audioitem;
    }

    @Override
    public final void onStreamInfoLoaded(AudioInfo ainfo) {
        Audio610991.handleAudioInfo(this.this$0, this.val$item, ainfo);
    }

    @Override
    public final void onError(String name, int error) {
        // Only error codes -3 and -1 record the name; other codes are ignored.
        if (error == -3 || error == -1)
            this.this$0.lastBadHtml = name;
    }
}
