package com.mivorio.dev844351.app976472;

final class Audio611812$16 implements StreamInfoTask.Listener {
    Audio611812$16(Audio611812 a611812, AudioItem it) {
        this$0 = a611812;
        item = it;
    }

    @Override
    public final void onStreamInfoLoaded(AudioInfo res) {
        Audio611812.handleAudioInfo(this$0, item, res);
    }

    @Override
    public final void onError(String err, int code) {
        // Only codes -3 and -1 keep the message; other error codes are ignored.
        if (code == -3 || code == -1) this$0.lastBadHtml = err;
    }

    final Audio611812 this$0;
    final AudioItem item;
}
