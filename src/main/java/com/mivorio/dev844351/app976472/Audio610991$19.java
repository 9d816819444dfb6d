package com.mivorio.dev844351.app976472;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and reports the failure in a toast.
 */
final class Audio610991$19 implements Runnable {
    final Audio610991 this$0;

    Audio610991$19(Audio610991 audio610991) {
        this.this$0 = audio610991;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
