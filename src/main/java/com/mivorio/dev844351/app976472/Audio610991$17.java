package com.mivorio.dev844351.app976472;

/**
 * Metadata listener that fills the track info fields for one item and shows dialog 2.
 */
final class Audio610991$17 implements MetadataTask.Listener {
    final AudioItem val$item;
    final Audio610991 this$0;

    Audio610991$17(Audio610991 audio610991, AudioItem audioitem) {
        this.this$0 = audio610991;
        this.val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(AudioItem info) {
        // Keep this order: dialog 3 is removed and state cleared before the fields are filled, and
        // the ready flag is set only after all are assigned and before the dialog opens.
        this.this$0.removeDialog(3);
        Audio610991.clearTrackInfo(this.this$0);
        this.this$0.trackInfoSource = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoTitle = info.title;
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
        } else {
            this.this$0.trackInfoTitle = "";
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
        }
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio610991.resetDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio610991.hideProgress(this.this$0);
        this.this$0.showDialog(2);
    }
}
