/*
 * Hands a TrackLookup's result to the screen's handleTrackResult for the track it was made for,
 * and keeps some error messages in that screen's lastError.
 */
package com.evderel.mp3fullbass.myapp;

final class Audioplayer_1597340299_2da04aeb92_TrackLookupListener implements TrackLookup.Listener
{
	final Audioplayer_1597340299_2da04aeb92 outer;
	final AudioItem item;
  
	Audioplayer_1597340299_2da04aeb92_TrackLookupListener(Audioplayer_1597340299_2da04aeb92 activity,
			AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}
  
	@Override
	public final void onResult(LookupResult result)
	{
		// handleTrackResult posts all of its UI work with runOnUiThread, so onResult may arrive on
		// any thread.
		Audioplayer_1597340299_2da04aeb92.handleTrackResult(outer, item, result);
	}

	@Override
	public final void onMessage(final String errorMsg, final int requestCode)
	{
		// Only request codes -3 and -1 record the message. Other errors are dropped without a
		// trace.
		if ((requestCode == -3) ||
		    (requestCode == -1))
			outer.lastError = errorMsg;
	}
}
