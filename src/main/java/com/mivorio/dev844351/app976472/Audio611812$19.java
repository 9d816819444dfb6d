package com.mivorio.dev844351.app976472;

import android.widget.Toast;

final class Audio611812$19 implements Runnable {
    Audio611812$19(Audio611812 a611812) {
        this$0 = a611812;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed before showing it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio611812 this$0;
}
