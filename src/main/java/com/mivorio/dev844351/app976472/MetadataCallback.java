package com.mivorio.dev844351.app976472;

/**
 * Metadata callback.
 */
final class MetadataCallback implements MetadataTask.Listener {

    // Parent activity.
    final Audio611802 owner;

    // Audio item.
    final AudioItem item;

    /**
     * Creates the callback.
     * @param _owner Parent activity.
     * @param _item Item.
     */
    MetadataCallback(final Audio611802 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    /**
     * Called when metadata is received and details can be shown.
     * @param data Track info.
     */
    @Override
    public final void onMetadataLoaded(final AudioItem data) {
        // Removes the progress dialog before showing track info. Missing metadata shows as empty
        // strings, and showingTrackInfo is set only once every field is filled.
        owner.removeDialog(Audio611874.DIALOG_GETTING_TRACK_INFO);
        Audio611802.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (data != null) {
            owner.trackInfoArtist = data.artist;
            owner.trackInfoAlbum = data.album;
            owner.infoGenre = data.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.trackInfoDescription = item.description;
        Audio611802.resetDisplay(owner);
        owner.showingTrackInfo = true;
        Audio611802.hideProgress(owner);
        owner.showDialog(Audio611874.DIALOG_TRACK_INFO);
    }
}
