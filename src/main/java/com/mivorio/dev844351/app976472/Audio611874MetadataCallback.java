package com.mivorio.dev844351.app976472;

final class Audio611874$17 implements MetadataTask.Listener {
    final Audio611874 this$0;
    final AudioItem val$item;

    Audio611874$17(Audio611874 audio611874, AudioItem audioItem) {
        this.this$0 = audio611874;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev844351.app976472.MetadataTask.Listener
    public final void onMetadataLoaded(AudioItem metadata) {
        // Closes dialog 3 and shows track info in dialog 2. Null metadata still shows the dialog,
        // with artist, album and year blanked so they don't carry over from an earlier track.
        this.this$0.removeDialog(3);
        Audio611874.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio611874.resetDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio611874.hideProgress(this.this$0);
        this.this$0.showDialog(2);
    }
}
