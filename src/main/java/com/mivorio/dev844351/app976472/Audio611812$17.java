package com.mivorio.dev844351.app976472;

final class Audio611812$17 implements MetadataListener {
    Audio611812$17(Audio611812 a611812, AudioItem it) {
        this$0 = a611812;
        item = it;
    }

    @Override
    public final void onMetadata(TrackInfo ti) {
        this$0.removeDialog(3);
        Audio611812.access$4500(this$0);
        this$0.infoTitle = item.title;
        // Without track info, artist, album and genre become empty strings rather than null.
        if(ti != null) {
        	this$0.infoArtist = ti.artist;
        	this$0.infoAlbum = ti.album;
        	this$0.infoGenre = ti.genre;        		
        } else {
        	this$0.infoArtist = "";
        	this$0.infoAlbum = "";
        	this$0.infoGenre = "";        		
        }

        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audio611812.access$4300(this$0);
        // Set before showDialog(2) so the dialog code finds every info field already filled.
        this$0.infoReady = true;
        Audio611812.access$4700(this$0);
        this$0.showDialog(2);
    }

    final Audio611812 this$0;
    final AudioItem item;
}
