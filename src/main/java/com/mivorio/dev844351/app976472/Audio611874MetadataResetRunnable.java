package com.mivorio.dev844351.app976472;

final class Audio611874$18 implements Runnable {
    final Audio611874 this$0;
    final AudioItem val$item;

    Audio611874$18(Audio611874 audio611874, AudioItem audioItem) {
        this.this$0 = audio611874;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Audio611874.clearTrackInfo(this.this$0);
        Audio611874.hideProgress(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio611874.resetDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
