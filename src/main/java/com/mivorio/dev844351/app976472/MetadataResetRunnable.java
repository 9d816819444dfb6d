package com.mivorio.dev844351.app976472;

/**
 * Helper runnable to reset a track display.
 */
final class MetadataResetRunnable implements Runnable {
    // Parent activity.
    final Audio611802 owner;

    // Selected item.
    final AudioItem item;

    /**
     * Creates the runnable.
     * @param _owner Parent activity.
     * @param _item Selected item.
     */
    MetadataResetRunnable(final Audio611802 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    /**
     * Shows the track details dialog without metadata.
     */
    @Override
    public final void run() {
        // Same steps as the metadata path, but every metadata field is left empty. showingTrackInfo is
        // set last, just before the dialog is shown.
        owner.removeDialog(Audio611874.DIALOG_GETTING_TRACK_INFO);
        Audio611802.clearTrackInfo(owner);
        Audio611802.hideProgress(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.trackInfoDescription = item.description;
        Audio611802.resetDisplay(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio611874.DIALOG_TRACK_INFO);
    }
}
