package com.mivorio.dev844351.app976472;

final class Audio611874$17 implements MetadataListener {
    final Audio611874 this$0;
    final AudioItem val$item;

    Audio611874$17(Audio611874 audio611874, AudioItem audioItem) {
        this.this$0 = audio611874;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev844351.app976472.MetadataListener
    public final void onMetadataLoaded(TrackInfo metadata) {
        // Closes dialog 3 and shows track info in dialog 2. Null metadata still shows the dialog,
        // with artist, album and year blanked so they don't carry over from an earlier track.
        this.this$0.removeDialog(3);
        Audio611874.access$4500(this.this$0);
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
        Audio611874.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio611874.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
