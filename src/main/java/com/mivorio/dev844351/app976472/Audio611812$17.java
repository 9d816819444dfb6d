package com.mivorio.dev844351.app976472;

final class Audio611812$17 implements MetadataTask.Listener {
    Audio611812$17(Audio611812 a611812, AudioItem it) {
        this$0 = a611812;
        item = it;
    }

    @Override
    public final void onMetadataLoaded(AudioItem ti) {
        this$0.removeDialog(3);
        Audio611812.clearTrackInfo(this$0);
        this$0.trackInfoTitle = item.title;
        // Without track info, artist, album and genre become empty strings rather than null.
        if(ti != null) {
        	this$0.trackInfoArtist = ti.artist;
        	this$0.trackInfoAlbum = ti.album;
        	this$0.infoGenre = ti.genre;        		
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.infoGenre = "";        		
        }

        this$0.infoComment = "";
        this$0.trackInfoDescription = item.description;
        Audio611812.resetDisplay(this$0);
        // Set before showDialog(2) so the dialog code finds every info field already filled.
        this$0.showingTrackInfo = true;
        Audio611812.hideProgress(this$0);
        this$0.showDialog(2);
    }

    final Audio611812 this$0;
    final AudioItem item;
}
