package com.mivorio.dev844351.app976472;

/**
 * Metadata callback.
 */
final class MetadataCallback implements MetadataListener {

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
    public final void onMetadata(final TrackInfo data) {
        // Removes dialog 3 before showing dialog 2. Missing metadata shows as empty strings, and
        // infoReady is set only once every field is filled.
        owner.removeDialog(3);
        Audio611802.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        if (data != null) {
            owner.infoArtist = data.artist;
            owner.infoAlbum = data.album;
            owner.infoGenre = data.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audio611802.resetDisplay(owner);
        owner.infoReady = true;
        Audio611802.hideProgress(owner);
        owner.showDialog(2);
    }
}
