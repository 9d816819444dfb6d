package com.mivorio.dev844351.app976472;

import android.widget.Toast;

final class Audio611026$19
implements Runnable
{
    final com.mivorio.dev844351.app976472.Audio611026 this$0;

    Audio611026$19(Audio611026 paramAudio611026)
    {
      this$0 = paramAudio611026;
    }
    
    @Override
    public final void run()
    {
      this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
