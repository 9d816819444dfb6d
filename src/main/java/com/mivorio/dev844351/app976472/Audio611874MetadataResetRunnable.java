/*
 * Fallback for Audio611874 that shows the track info dialog using only the captured item's title
 * and description. Artist, album, year and shoutcast are all set blank.
 */
package com.mivorio.dev844351.app976472;

final class Audio611874MetadataResetRunnable implements Runnable {
    final Audio611874 owner;
    final AudioItem item;

    Audio611874MetadataResetRunnable(Audio611874 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio611874.DIALOG_GETTING_TRACK_INFO);
        Audio611874.clearTrackInfo(this.owner);
        // The progress indicator is hidden before the fields are set, unlike the metadata
        // callback, which hides it after resetDisplay.
        Audio611874.hideProgress(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio611874.resetDisplay(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio611874.DIALOG_TRACK_INFO);
    }
}
