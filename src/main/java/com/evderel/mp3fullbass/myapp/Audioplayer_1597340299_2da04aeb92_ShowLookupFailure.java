/*
 * When run, it removes the activity's dialog 3 and shows a long toast with the
 * unable-to-get-track-info message. Both calls must be made on the UI thread.
 */
package com.evderel.mp3fullbass.myapp;

import android.widget.Toast;

final class Audioplayer_1597340299_2da04aeb92_ShowLookupFailure implements Runnable
{
	final Audioplayer_1597340299_2da04aeb92 outer;
  
	Audioplayer_1597340299_2da04aeb92_ShowLookupFailure(Audioplayer_1597340299_2da04aeb92 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
		Toast.LENGTH_LONG).show();
	}
}
