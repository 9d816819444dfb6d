/*
 * Metadata listener for Audio611874 that fills its track info fields from the tags read for a
 * captured item. It then opens the track info dialog on the owner.
 */
package com.mivorio.dev844351.app976472;

final class Audio611874MetadataCallback implements MetadataTask.Listener {
    final Audio611874 owner;
    final AudioItem item;

    Audio611874MetadataCallback(Audio611874 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioItem metadata) {
        // Closes the progress dialog and shows the track info dialog. Null metadata still shows the dialog,
        // with artist, album and year blanked so they don't carry over from an earlier track.
        this.owner.removeDialog(Audio611874.DIALOG_GETTING_TRACK_INFO);
        Audio611874.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            // Year, where Audio611812's callback stores genre instead.
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path, whatever the metadata holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio611874.resetDisplay(this.owner);
        this.owner.showingTrackInfo = true;
        Audio611874.hideProgress(this.owner);
        this.owner.showDialog(Audio611874.DIALOG_TRACK_INFO);
    }
}
