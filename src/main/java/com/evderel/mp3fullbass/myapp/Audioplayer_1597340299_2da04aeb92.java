/*
 * Shows the tracks of one playlist in a grid and lets each be played, downloaded into the cache,
 * cancelled, deleted or looked up. onCreate registers two local broadcast receivers, binds to
 * AudioCacheService and asks the playlist manager to load PLAYLIST_FILENAME. A PLAYLIST_NOT_LOADED
 * reply makes a new Playlist and asks the manager to expand it from this playlist's resource
 * arrays; a loaded or expanded playlist fills the adapter. Playing goes through AudioService with
 * the cached file when the cache has one, else the track's URL. Track info shows dialog 3 and runs
 * a TrackLookup, and handleTrackResult then replaces dialog 3 with dialog 2 or a toast on the UI
 * thread.
 */
package com.evderel.mp3fullbass.myapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * The player screen of playlist 1597340299_2da04aeb92: its tracks in a grid, each downloaded into
 * the cache, played, cancelled, deleted or looked up from its row.
 */
public class Audioplayer_1597340299_2da04aeb92 extends AppCompatActivity implements TrackAdapter.Listener {

	private static final String PLAYLIST_ID = "1597340299_2da04aeb92";
	private static final String PLAYLIST_FILENAME = "Audioplayer_1597340299_2da04aeb92.playlist";
	/**
	 * Made current on the bound cache service each time the binding connects.
	 */
	private static final String CACHE_FILENAME = "Audioplayer_1597340299_2da04aeb92.cache";
	/**
	 * Prefix of the extra keys sent with the expand request; the actions use the manager's
	 * getPrefix() instead.
	 */
	private static final String EXTRA_NAMESPACE = "com.evderel.mp3fullbass.myapp.PlaylistManager";
	/**
	 * Action of the PendingIntent handed over with each download; onNewIntent acts on it.
	 */
	private static final String ACTION_AUTOPLAY = "com.evderel.mp3fullbass.myapp.Audioplayer_1597340299_2da04aeb92.action.AUTOPLAY";
	private static final String EXTRA_URL = "com.evderel.mp3fullbass.myapp.extra.URL";
	private static final int REQUEST_STORAGE = 1;

	/**
	 * Null until the cache service connects and again after it disconnects, so each use in this
	 * class checks it first.
	 */
	AudioCacheApi audioCache;
	TrackAdapter adapter;
	LocalBroadcastManager broadcaster;

	// The track info shown in dialog 2, as the lookup's listeners fill it.
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	String lastError;
	/**
	 * True once the info fields hold a finished result; clearTrackInfo sets it back to false.
	 */
	boolean trackInfoReady;
	/**
	 * Inflated in onCreateDialog(2) and kept, since showDialog reuses a dialog it has made; until
	 * then it is null and updateTrackViews does nothing.
	 */
	View trackInfoView;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			@SuppressWarnings("unchecked")
			LocalBinder<AudioCacheApi> localBinder = (LocalBinder<AudioCacheApi>) binder;
			audioCache = localBinder.getService();
			// Sets this screen's cache file before the adapter gets the API, then redraws the rows
			// with the cache state.
			audioCache.setCurrentFile(CACHE_FILENAME);
			adapter.audioCache = audioCache;
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping the API makes the tap, menu and autoplay paths skip the cache until the
			// next connect.
			audioCache = null;
			adapter.audioCache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Strips the manager's prefix, so prefix + "broadcast.PLAYLIST_LOADED" becomes
			// "broadcast.PLAYLIST_LOADED"; the filter admits only actions that start with that
			// prefix.
			String action = intent.getAction().substring(Audioplayer_1597340299_2da04aeb92_PlaylistManager.getPrefix().length());
			if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist, a new Playlist with this id and display name is
				// registered, then the expand request names the resource arrays of files, titles,
				// descriptions and track types, and the playlist file.
				Audioplayer_1597340299_2da04aeb92_PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.audioplayer_1597340299_2da04aeb92_name)));
				Intent expand = new Intent(Audioplayer_1597340299_2da04aeb92_PlaylistManager.getPrefix() + "action.EXPAND", null,
						context, Audioplayer_1597340299_2da04aeb92_PlaylistManager.class);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.FILES_RES_ID", R.array.audioplayer_1597340299_2da04aeb92_files);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.TITLES_RES_ID", R.array.audioplayer_1597340299_2da04aeb92_titles);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID", R.array.audioplayer_1597340299_2da04aeb92_descriptions);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID", R.array.audioplayer_1597340299_2da04aeb92_track_types);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING", true);
				expand.putExtra(EXTRA_NAMESPACE + ".extra.FILENAME", PLAYLIST_FILENAME);
				startService(expand);
			} else if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Loaded and expanded both replace the adapter's tracks with those of the
				// manager's loaded playlist.
				adapter.setTracks(Audioplayer_1597340299_2da04aeb92_PlaylistManager.getLoadedPlaylist().tracks);
			} else if ("broadcast.ERROR".equals(action)) {
				// An error only shows a toast; the grid keeps the tracks it already had.
				Toast.makeText(context, R.string.playlist_error, Toast.LENGTH_LONG).show();
			}
		}
	};

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each of the five cache broadcasts redraws every row; only one that carries an error
			// message also shows it.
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
		// The adapter exists before the receivers are registered and the service is bound, since
		// their callbacks use it.
		adapter = new TrackAdapter(this);
		RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackList.setAdapter(adapter);

		broadcaster = LocalBroadcastManager.getInstance(this);
		IntentFilter playlistFilter = new IntentFilter();
		// Each action is the manager's prefix plus "broadcast." plus the name, the form
		// playlistReceiver strips.
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
			playlistFilter.addAction(Audioplayer_1597340299_2da04aeb92_PlaylistManager.getPrefix() + "broadcast." + broadcast);
		}
		// Broadcasts that carry CATEGORY_DEFAULT, as the cache loader, saver and updater add to
		// theirs, match only a filter that lists that category.
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter cacheFilter = new IntentFilter();
		for (String broadcast : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR"}) {
			cacheFilter.addAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast." + broadcast);
		}
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(cacheReceiver, cacheFilter);

		// The cache folder is the public Music folder, which needs this permission granted at run time.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The request does not wait for an answer: binding and loading go on either way.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
		}
		// The connection arrives later through cacheConnection, so early taps play from the URL
		// and the row menu does nothing.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Started after the receivers are registered, so the manager's reply, sent as a local
		// broadcast, finds a listener.
		startService(Audioplayer_1597340299_2da04aeb92_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A download started with autoplay has ended: play the track from its cached file.
		if (ACTION_AUTOPLAY.equals(intent.getAction()) && audioCache != null) {
			// A null item plays nothing.
			AudioItem item = adapter.findTrack(intent.getStringExtra(EXTRA_URL));
			if (item != null) {
				// Reuses the tap path, which finds the track cached and plays its file.
				onTrackClick(item);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate's registrations and binding, so no callback reaches a destroyed screen.
		broadcaster.unregisterReceiver(playlistReceiver);
		broadcaster.unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audioplayer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTrackClick(AudioItem item) {
		// The track's URL by default; when the cache has the track, its cached file as a file Uri
		// instead.
		Uri uri = Uri.parse(item.url);
		if (audioCache != null && audioCache.isCached(item.url)) {
			uri = Uri.fromFile(new File(audioCache.getCachedPath(item.url)));
		}
		// AudioService releases any player it has and plays this Uri in the foreground under the
		// title.
		Intent play = new Intent(AudioService.ACTION_PLAY, uri, this, AudioService.class);
		play.putExtra(AudioService.EXTRA_TITLE, item.title);
		startService(play);
	}

	@Override
	public void onTrackLongClick(View row, final AudioItem item) {
		PopupMenu menu = new PopupMenu(this, row);
		menu.inflate(R.menu.track);
		menu.setOnMenuItemClickListener(menuItem -> {
			// Without the service no action runs and the click counts as not handled.
			if (audioCache == null) {
				return false;
			}
			int id = menuItem.getItemId();
			if (id == R.id.download) {
				// The autoplay setting is false when it was never set.
				boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoplay", false);
				Intent autoplayIntent = new Intent(ACTION_AUTOPLAY, null, this, Audioplayer_1597340299_2da04aeb92.class);
				autoplayIntent.putExtra(EXTRA_URL, item.url);
				// No overwrite. Extras do not tell PendingIntents apart, so the request code
				// item.url.hashCode() keeps each URL's intent separate; with one shared code,
				// FLAG_UPDATE_CURRENT would give every earlier download the last URL.
				audioCache.startDownload(item.url, false, autoplay,
						PendingIntent.getActivity(this, item.url.hashCode(), autoplayIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			} else if (id == R.id.cancel_download) {
				audioCache.cancelDownload(item.url);
			} else if (id == R.id.delete) {
				audioCache.deleteCache(item.url);
			} else if (id == R.id.track_info) {
				// The progress dialog goes up before the lookup starts; each result path in
				// handleTrackResult removes it.
				showDialog(3);
				// The lookup gets the cached file's path when there is one, else null, together
				// with the URL.
				new TrackLookup(audioCache.isCached(item.url) ? audioCache.getCachedPath(item.url) : null, item.url,
						new Audioplayer_1597340299_2da04aeb92_TrackLookupListener(this, item)).start();
			}
			return true;
		});
		menu.show();
	}

	/**
	 * Called by the lookup's listener, off the UI thread: shows the tags found, the dialog without
	 * tags, or, when the lookup failed, the toast.
	 */
	static void handleTrackResult(final Audioplayer_1597340299_2da04aeb92 owner, final AudioItem item, final LookupResult result) {
		// A null result, a result without trackInfo and a full result each go to their own
		// handler, all posted to the UI thread because they touch dialogs and views.
		if (result == null) {
			owner.runOnUiThread(new Audioplayer_1597340299_2da04aeb92_ShowLookupFailure(owner));
		} else if (result.trackInfo == null) {
			owner.runOnUiThread(new Audioplayer_1597340299_2da04aeb92_ShowTitleOnly(owner, item));
		} else {
			final TrackInfoListener listener = new Audioplayer_1597340299_2da04aeb92_ShowTrackInfo(owner, item);
			// The listener is built here but called only when the UI thread runs the lambda.
			owner.runOnUiThread(() -> listener.onTrackInfo(result.trackInfo));
		}
	}

	static void clearTrackInfo(Audioplayer_1597340299_2da04aeb92 owner) {
		// Empty strings, not null, so the views show nothing for fields a result leaves unset.
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoUrl = "";
		owner.trackInfoReady = false;
	}

	/**
	 * Puts the track info into dialog 2's views, once the dialog has been made.
	 */
	static void updateTrackViews(Audioplayer_1597340299_2da04aeb92 owner) {
		// Null before dialog 2 exists; onCreateDialog then fills the new view itself.
		View view = owner.trackInfoView;
		if (view != null) {
			((TextView) view.findViewById(R.id.info_title)).setText(owner.infoTitle);
			((TextView) view.findViewById(R.id.info_artist)).setText(owner.infoArtist);
			((TextView) view.findViewById(R.id.info_album)).setText(owner.infoAlbum);
			((TextView) view.findViewById(R.id.info_extra)).setText(owner.infoGenre);
			((TextView) view.findViewById(R.id.info_comment)).setText(owner.infoComment);
			((TextView) view.findViewById(R.id.info_url)).setText(owner.infoUrl);
		}
	}

	static void resetPlayback(Audioplayer_1597340299_2da04aeb92 owner) {
		// STOP makes AudioService release its player, leave the foreground and stop; both info
		// paths call this when they show dialog 2.
		owner.startService(new Intent(AudioService.ACTION_STOP, null, owner, AudioService.class));
	}

	/**
	 * Dialog 2 shows the track info, dialog 3 the progress of its lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		if (id == 2) {
			// Inflated without a parent because the AlertDialog hosts it.
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
			// Fills the new view from the fields, which the callers set before showDialog(2).
			updateTrackViews(this);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		// Any other id gets the default.
		return super.onCreateDialog(id);
	}
}
