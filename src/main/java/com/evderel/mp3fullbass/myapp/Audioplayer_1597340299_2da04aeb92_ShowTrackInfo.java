/*
 * Callback that fills the activity's info fields from the item and the fetched TrackInfo, then
 * refreshes the views, resets playback and shows dialog 2. Dialog 3 is removed and earlier track
 * info cleared before any field is set.
 */
package com.evderel.mp3fullbass.myapp;

final class Audioplayer_1597340299_2da04aeb92_ShowTrackInfo implements TrackInfoListener
{
	final Audioplayer_1597340299_2da04aeb92 outer;
	final AudioItem item;
  
	Audioplayer_1597340299_2da04aeb92_ShowTrackInfo(Audioplayer_1597340299_2da04aeb92 activity,
			AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audioplayer_1597340299_2da04aeb92.clearTrackInfo(outer);
		outer.infoTitle = item.title;
		// A null TrackInfo blanks artist, album and genre, the same as the title-only Runnable.
		// The title and URL always come from the item, and the comment is always blank.
		if (null != trackInfo)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;

		Audioplayer_1597340299_2da04aeb92.updateTrackViews(outer);

		// Set before resetPlayback and showDialog(2). The Runnable fallback calls resetPlayback before
		// setting this flag instead.
		outer.trackInfoReady = true; 
		Audioplayer_1597340299_2da04aeb92.resetPlayback(outer);

		outer.showDialog(2);
	}
}
