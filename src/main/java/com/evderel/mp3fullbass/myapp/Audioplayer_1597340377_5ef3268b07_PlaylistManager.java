/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the cached playlist from string-array resources, and saves a playlist back to a file. Each step
 * records a LoadStatus in a volatile field and also in private shared preferences under "STATUS",
 * so static helpers such as isBusyLoading can read progress from any context. Results go out as
 * local broadcasts that carry file name, playlist id or status extras. A loaded or expanded
 * playlist is cached in a static field that EXPAND and SAVE then use. Cancel intents are handled
 * in onStartCommand on the main thread, and onHandleIntent checks the flags they set after the
 * work returns.
 */
package com.evderel.mp3fullbass.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597340377_5ef3268b07_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the last status, so readers see it even when
	 * no service instance is running.
	 */
	private static final String PREFERENCES_NAME = "com.evderel.mp3fullbass.myapp.Audioplayer_1597340377_5ef3268b07.PlaylistManager";
	private static final String EXTRA_NAMESPACE = "com.evderel.mp3fullbass.myapp.PlaylistManager";
	private static final String APP_ACTION_PREFIX = "com.evderel.mp3fullbass.myapp.Audioplayer_1597340377_5ef3268b07.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = "com.evderel.mp3fullbass.myapp.Audioplayer_1597340377_5ef3268b07.PlaylistManager.broadcast.";
	// Defines intent action strings
	private static final String ACTION_PLAYLIST_LOAD =
			APP_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND =
			APP_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =
			APP_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_PLAYLIST_CANCEL =
			APP_ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";

	// Defines intent extras
	private static final String EXTRA_PLAYLIST_FILENAME =
			EXTRA_NAMESPACE + ".extra.FILENAME";

	private static final String EXTRA_PLAYLIST_FILES_RES_ID =
			EXTRA_NAMESPACE + ".extra.FILES_RES_ID";

	private static final String EXTRA_PLAYLIST_TITLES_RES_ID =
			EXTRA_NAMESPACE + ".extra.TITLES_RES_ID";

	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
			EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
			EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_NAMESPACE + ".extra.PLAYLIST_ID";

	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
			EXTRA_NAMESPACE + ".extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS =
			EXTRA_NAMESPACE + ".extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used when a load intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
	/**
	 * Static, so it outlives each service instance; set after a successful load or expand, or
	 * through setCurrentPlaylist, and read as the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The fields below are volatile because onStartCommand and onDestroy read or change them on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audioplayer_1597340377_5ef3268b07_PlaylistManager() {
		super(Audioplayer_1597340377_5ef3268b07_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent which makes this service load the given playlist file without
	 * checking its age.
	 *
	 * @see IntentService
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audioplayer_1597340377_5ef3268b07_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		// A max age of 0 turns off the freshness check, because loadPlaylist only compares ages
		// when maxAge > 0.
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and sets the matching
	 * status; on cancel it sets none, which leaves the cancel handling to onHandleIntent.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		fileLoader = new Playlist.PlaylistFile();

		if (fileLoader != null) {
			try {
				// Taken before the read, so time spent reading does not add to the age.
				final long now = System.currentTimeMillis();

				fileLoader.read(this, fileName);
				// we must not turn it into a playlist until we knew that it's still fresh enough
				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					long age = now - fileLoader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp from 25 hours ago give age
					// 90,000,000, so the file is STALE and null is returned; a timestamp in the
					// future gives a negative age and is also stale.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(LoadStatus.STALE);
					} else {
						playlist = fileLoader.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				} else if (fileLoader.isFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	// read the status value from the shared preferences
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus storedStatus = LoadStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a LoadStatus
				// name.
				storedStatus = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		return storedStatus;
	}

	public static String getActionPrefix() {
		return APP_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist rootPlaylist) {
		currentPlaylist = rootPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name is reported as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// SAVING makes isBusySaving true, and it makes onDestroy leave the loader alone so the
		// write can finish.
		setStatus(LoadStatus.SAVING);
		fileLoader = new Playlist.PlaylistFile(playlist);
		if (fileLoader == null) {
			return;
		}
		try {
			fileLoader.write(this, fileName);
			setStatus(LoadStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	// set the status value and store it in the preferences
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		// The field feeds the status extras of broadcasts, and the stored copy feeds readStatus;
		// commit writes synchronously, so another context sees the new value at once.
		storeStatus("STATUS", newStatus);
	}

	private void broadcastSaved(String fileName) {
		Intent reportIntent = new Intent();
		reportIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
		reportIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		broadcaster.sendBroadcast(reportIntent);
	}

	private void storeStatus(String key, LoadStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent reportIntent = new Intent();
		reportIntent.setAction(BROADCAST_ERROR);
		reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before they broadcast an error.
		reportIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			reportIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		}
		if (playlistId != null) {
			reportIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(reportIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		// EXPANDING counts as busy for both loading and saving, because an expansion may be
		// followed by a save.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled here only when it is not saving, so a write in progress is allowed
		// to finish.
		if (status != LoadStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// An intent without this extra uses the 24-hour default; newLoadIntent always
				// sends 0.
				final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist rootPlaylist = loadPlaylist(fileName, maxAge);
				// Checked after the load returns, so a cancel that arrives during the read is
				// reported as CANCELLED_LOADING even if the read finished.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// The status extra tells receivers why nothing was loaded, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				if (rootPlaylist == null) {
					Intent reportIntent = new Intent();
					reportIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
					reportIntent.putExtra(EXTRA_STATUS, status.name());
					reportIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
					broadcaster.sendBroadcast(reportIntent);
					return;
				}
				if (rootPlaylist != null) {
					Intent reportIntent = new Intent();
					reportIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache lets a later EXPAND or SAVE intent work on this playlist.
					currentPlaylist = rootPlaylist; // cache in RAM
					// extras
					reportIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
					reportIntent.putExtra(EXTRA_PLAYLIST_ID, rootPlaylist.id);
					broadcaster.sendBroadcast(reportIntent);
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				String parentPlaylistId = null;
				// Expansion needs a cached playlist; if there is none, it reports ERROR_EXPANDING
				// with a null parent id.
				Playlist rootPlaylist = getCurrentPlaylist();
				if (rootPlaylist != null) {
					parentPlaylistId = rootPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// Needs both the flag and a non-null, non-empty name.
					final boolean saveAfterExpand = fileName != null && !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylist.id);
					} else if (rootPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the root's id and name, and the lines below copy
							// author, artwork, description and category, so the expanded playlist
							// keeps the root's identity and metadata.
							expander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = rootPlaylist.author;
								expander.artwork = rootPlaylist.artwork;
								expander.description = rootPlaylist.description;
								expander.category = rootPlaylist.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// A cancel during expansion is reported with the parent id, and the expanded
					// result is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.playlistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent reportIntent = new Intent();
							reportIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the cached root, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expandedPlaylist; // cache in RAM
							reportIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(reportIntent);
						}
						// Runs after the EXPANDED broadcast and moves the status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);

						broadcastError(null, parentPlaylistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, parentPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Saves the cached playlist; if none is cached, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				//        Process the cancel request
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any work that is still
				// pending; the cancel intent is still passed on to super and later reaches the
				// empty branch in onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
