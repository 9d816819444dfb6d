/*
 * Failure callback for Audio611874's track info request: it closes the progress dialog and shows a
 * long toast.
 */
package com.mivorio.dev844351.app976472;

import android.widget.Toast;

final class Audio611874TrackInfoErrorRunnable implements Runnable {
    final Audio611874 owner;

    Audio611874TrackInfoErrorRunnable(Audio611874 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio611874.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
