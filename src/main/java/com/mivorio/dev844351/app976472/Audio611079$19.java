package com.mivorio.dev844351.app976472;

import android.widget.Toast;

final class Audio611079$19 implements Runnable
{
	final Audio611079 outer;
	
	Audio611079$19(final Audio611079 audio)
	{
		super();
		this.outer = audio;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is dismissed before the long toast appears. The track fields are left
		// unchanged.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
