package com.mivorio.dev844351.app976472;

/**
 * Track details callback.
 */
final class TrackDetailsCallback implements StreamInfoTask.Listener {

    // Parent activity.
    final Audio611802 owner;

    // The item.
    final AudioItem item;

    /**
     * Creates the callback.
     * @param _owner Parent activity.
     */
    TrackDetailsCallback(final Audio611802 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    /**
     * Called when track details have been retrieved.
     * @param td Track data.
     */
    @Override
    public final void onStreamInfoLoaded(final AudioInfo td) {
        Audio611802.handleAudioInfo(owner, item, td);
    }

    /**
     * Only ERROR_PAGE_NOT_PARSED and ERROR_PAGE_NOT_READ record the message in owner.lastBadHtml.
     * Any other code is ignored and the details are left unchanged.
     */
    @Override
    public final void onError(final String message, final int errorCode) {
        switch (errorCode) {
            case StreamInfoTask.ERROR_PAGE_NOT_PARSED: {
                owner.lastBadHtml = message;
                break;
            }
            case StreamInfoTask.ERROR_PAGE_NOT_READ: {
                owner.lastBadHtml = message;
                break;
            }
        }
    }
}
