package com.mivorio.dev844351.app976472;

/**
 * Fallback that shows only the item's title and description, with artist, album, genre and comment
 * left empty.
 */
final class Audio611812$18 implements Runnable {
    Audio611812$18(Audio611812 a611812, AudioItem it) {
        this$0 = a611812;
        item = it;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio611812.clearTrackInfo(this$0);
        Audio611812.hideProgress(this$0);
        this$0.trackInfoTitle = item.title;
       	this$0.trackInfoArtist = "";
       	this$0.trackInfoAlbum = "";
       	this$0.infoGenre = "";        		
        this$0.infoComment = "";
        this$0.trackInfoDescription = item.description;
        Audio611812.resetDisplay(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio611812 this$0;
    final AudioItem item;
}
