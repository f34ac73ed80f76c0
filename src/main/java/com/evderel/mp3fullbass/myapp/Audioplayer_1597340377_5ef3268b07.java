package com.evderel.mp3fullbass.myapp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.File;

/**
 * The player screen of playlist 1597340377_5ef3268b07: its tracks in a grid, each downloaded into
 * the cache, played, cancelled or deleted from its row.
 */
public class Audioplayer_1597340377_5ef3268b07 extends AppCompatActivity implements TrackAdapter.Listener {

	private static final String PLAYLIST_ID = "1597340377_5ef3268b07";
	private static final String PLAYLIST_FILENAME = "Audioplayer_1597340377_5ef3268b07.playlist";
	private static final String CACHE_FILENAME = "Audioplayer_1597340377_5ef3268b07.cache";
	private static final String EXTRA_NAMESPACE = "com.evderel.mp3fullbass.myapp.PlaylistManager";
	private static final String ACTION_AUTOPLAY = "com.evderel.mp3fullbass.myapp.Audioplayer_1597340377_5ef3268b07.action.AUTOPLAY";
	private static final String EXTRA_URL = "com.evderel.mp3fullbass.myapp.extra.URL";

	AudioCacheApi audioCache;
	TrackAdapter adapter;
	LocalBroadcastManager broadcaster;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			@SuppressWarnings("unchecked")
			LocalBinder<AudioCacheApi> localBinder = (LocalBinder<AudioCacheApi>) binder;
			audioCache = localBinder.getService();
			audioCache.setCurrentFile(CACHE_FILENAME);
			adapter.audioCache = audioCache;
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
			adapter.audioCache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction().substring(Audioplayer_1597340377_5ef3268b07_PlaylistManager.getActionPrefix().length());
			if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audioplayer_1597340377_5ef3268b07_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.audioplayer_1597340377_5ef3268b07_name)));
				Intent expand = new Intent(Audioplayer_1597340377_5ef3268b07_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
						context, Audioplayer_1597340377_5ef3268b07_PlaylistManager.class);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.FILES_RES_ID", R.array.audioplayer_1597340377_5ef3268b07_files);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.TITLES_RES_ID", R.array.audioplayer_1597340377_5ef3268b07_titles);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID", R.array.audioplayer_1597340377_5ef3268b07_descriptions);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID", R.array.audioplayer_1597340377_5ef3268b07_track_types);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING", true);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.FILENAME", PLAYLIST_FILENAME);
				startService(expand);
			} else if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
				adapter.setTracks(Audioplayer_1597340377_5ef3268b07_PlaylistManager.getCurrentPlaylist().tracks);
			} else if ("broadcast.ERROR".equals(action)) {
				Toast.makeText(context, R.string.playlist_error, Toast.LENGTH_LONG).show();
			}
		}
	};

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.ERROR_MESSAGE");
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		adapter = new TrackAdapter(this);
		RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackList.setAdapter(adapter);

		broadcaster = LocalBroadcastManager.getInstance(this);
		IntentFilter playlistFilter = new IntentFilter();
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
			playlistFilter.addAction(Audioplayer_1597340377_5ef3268b07_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
		}
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter cacheFilter = new IntentFilter();
		for (String broadcast : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR"}) {
			cacheFilter.addAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast." + broadcast);
		}
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(cacheReceiver, cacheFilter);

		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		startService(Audioplayer_1597340377_5ef3268b07_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A download started with autoplay has ended: play the track from its cached file.
		if (ACTION_AUTOPLAY.equals(intent.getAction()) && audioCache != null) {
			AudioItem item = adapter.findTrack(intent.getStringExtra(EXTRA_URL));
			if (item != null) {
				onTrackClick(item);
			}
		}
	}

	@Override
	protected void onDestroy() {
		broadcaster.unregisterReceiver(playlistReceiver);
		broadcaster.unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public void onTrackClick(AudioItem item) {
		Uri uri = Uri.parse(item.url);
		if (audioCache != null && audioCache.isCached(item.url)) {
			uri = Uri.fromFile(new File(audioCache.getCachedPath(item.url)));
		}
		Intent play = new Intent(AudioService.ACTION_PLAY, uri, this, AudioService.class);
		play.putExtra(AudioService.EXTRA_TITLE, item.title);
		startService(play);
	}

	@Override
	public void onTrackLongClick(View row, final AudioItem item) {
		PopupMenu menu = new PopupMenu(this, row);
		menu.inflate(R.menu.track);
		menu.setOnMenuItemClickListener(menuItem -> {
			if (audioCache == null) {
				return false;
			}
			int id = menuItem.getItemId();
			if (id == R.id.download) {
				boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoplay", false);
				Intent autoplayIntent = new Intent(ACTION_AUTOPLAY, null, this, Audioplayer_1597340377_5ef3268b07.class);
				autoplayIntent.putExtra(EXTRA_URL, item.url);
				audioCache.startDownload(item.url, false, autoplay,
						PendingIntent.getActivity(this, item.url.hashCode(), autoplayIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			} else if (id == R.id.cancel_download) {
				audioCache.cancelDownload(item.url);
			} else if (id == R.id.delete) {
				audioCache.deleteCache(item.url);
			}
			return true;
		});
		menu.show();
	}
}
