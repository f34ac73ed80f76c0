package com.evderel.mp3fullbass.myapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. For now it only keeps the playlist it plays from, as the
 * playlist managers hand it over.
 */
public class AudioService extends Service
{
	static Playlist playlist;

	static void playlistLoaded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void playlistExpanded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
