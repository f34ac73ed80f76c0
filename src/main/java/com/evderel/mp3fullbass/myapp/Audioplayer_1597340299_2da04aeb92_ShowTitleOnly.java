/*
 * Fills the activity's info fields from the item's title and URL alone and blanks the rest. It
 * then refreshes the track views, marks the info ready and shows dialog 2. The track info is
 * cleared and playback reset first, so no stale values from an earlier track remain.
 */
package com.evderel.mp3fullbass.myapp;

final class Audioplayer_1597340299_2da04aeb92_ShowTitleOnly implements Runnable
{
	final Audioplayer_1597340299_2da04aeb92 outer;
	final AudioItem item;
  
	Audioplayer_1597340299_2da04aeb92_ShowTitleOnly(Audioplayer_1597340299_2da04aeb92 activity,
			AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1597340299_2da04aeb92.clearTrackInfo(outer);
		Audioplayer_1597340299_2da04aeb92.resetPlayback(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		
		Audioplayer_1597340299_2da04aeb92.updateTrackViews(outer);

		outer.trackInfoReady = true; 

		outer.showDialog(2);
	}
}
