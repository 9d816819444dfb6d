package com.mivorio.dev844351.app976472;

import android.widget.Toast;

final class Audio611874$19 implements Runnable {
    final Audio611874 this$0;

    Audio611874$19(Audio611874 this$0) {
        this.this$0 = this$0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
