package com.mivorio.dev844351.app976472;

import android.widget.Toast;

/**
 * Handle track info errors.
 */
final class TrackInfoErrorRunnable implements Runnable {

    // The parent activity.
    final Audio611802 owner;

    /**
     * Creates the runnable.
     * @param _owner Parent activity.
     */
    TrackInfoErrorRunnable(final Audio611802 _owner) {
        owner = _owner;
    }

    /**
     * Runs after an error occurs.
     */
    @Override
    public final void run() {
        // Only removes the progress dialog and shows the toast. The info fields and showingTrackInfo
        // stay as they were.
        owner.removeDialog(Audio611874.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
