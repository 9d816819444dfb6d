package com.mivorio.dev844351.app976472;

/**
 * Runnable that shows dialog 2 with only the item's source and description, and empty text fields.
 */
final class Audio610991$18 implements Runnable {
    final AudioItem val$item;
    final Audio610991 this$0;

    Audio610991$18(Audio610991 audio610991, AudioItem audioitem) {
        this.this$0 = audio610991;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio610991.clearTrackInfo(this.this$0);
        // Unlike the metadata listener, prepareDisplay runs here before the fields are assigned.
        Audio610991.hideProgress(this.this$0);
        this.this$0.trackInfoSource = this.val$item.title;
        this.this$0.trackInfoTitle = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio610991.resetDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
