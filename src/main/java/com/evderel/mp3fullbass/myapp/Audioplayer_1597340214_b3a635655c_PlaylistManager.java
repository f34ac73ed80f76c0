/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a LoadStatus twice: in the
 * volatile mStatus field, which the broadcasts read, and in private shared preferences, which the
 * static readStatus, isLoading, isExpanding and isSavingOrExpanding helpers read from other
 * components. The static mCurrentPlaylist is shared state: successful loads and expansions set it
 * through their broadcast helpers, and EXPAND and SAVE read it, so one of those or
 * setCurrentPlaylist must come first. A CANCEL request is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander; the worker sees the flags after its call
 * returns.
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

/**
 * Responsible for just neatly managing long operations
 * which deal with PlayList loading and expansion and
 * saving to a file.
 */
public class Audioplayer_1597340214_b3a635655c_PlaylistManager extends IntentService
{	
	/**
	 * Base for the action, broadcast and preference names; extras use EXTRA_PREFIX instead, which
	 * has only the ".PlaylistManager." segment and no class prefix.
	 */
	private static final String AP_PACKAGE_NAME = "com.evderel.mp3fullbass.myapp";
	/**
	 * The preferences file that holds the single STATUS entry; saveStatus and readStatus must use
	 * the same name, or reads fall back to UNKNOWN.
	 */
	private static final String SHARED_PREFS_NAME = AP_PACKAGE_NAME
													+ ".Audioplayer_1597340214_b3a635655c.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_PREFIX = AP_PACKAGE_NAME
			+ ".Audioplayer_1597340214_b3a635655c.PlaylistManager.";
	/**
	 * Request actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Outgoing broadcast actions; each broadcast also carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX 
																	+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX 
																	+ "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX 
																	+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX 
																	+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = AP_PACKAGE_NAME + ".PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Static so the static getters can read it and so it outlives one service instance.
	 */
	private static Playlist mCurrentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for this instance, so later LOAD or EXPAND intents handled by it
	 * report cancellation.
	 */
	private volatile boolean mCancelled;
	/**
	 * Last status passed to setStatus; ERROR and NOT_LOADED broadcasts send its name.
	 */
	private volatile LoadStatus mStatus = LoadStatus.UNKNOWN;

	// For stopping loading or expanding of playlist
	private volatile Playlist.PlaylistFile mLoader;
	/**
	 * Most recent expander; onStartCommand and onDestroy cancel it.
	 */
	private volatile Playlist.PlaylistExpander mExpander;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * The file name and ID extras are added only when non-null, so receivers must allow for them
     * being absent.
     */
    private void broadcastError(String playlistFileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (null != playlistFileName)
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the playlist as the shared current one before sending, so a receiver that calls
	 * getCurrentPlaylist finds it; the broadcast itself carries only the file name and playlist
	 * id.
	 */
	private void broadcastPlaylistLoaded(String playlistFileName, Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		mCurrentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used when a load ends with no playlist and no cancel signal; the status extra carries the
	 * reason, such as NOT_FOUND, STALE or ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String playlistFileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, mStatus.name());
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String playlistFileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Like broadcastPlaylistLoaded it sets mCurrentPlaylist first, but the broadcast carries only
	 * the id.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		mCurrentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		mBroadcastManager.sendBroadcast(intent);
	}

	public Audioplayer_1597340214_b3a635655c_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1597340214_b3a635655c_PlaylistManager.class.getSimpleName());
	}

	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; an intent built elsewhere
	 * without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, packageContext,
				Audioplayer_1597340214_b3a635655c_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Keeps the reader in mLoader so onStartCommand or onDestroy can cancel it mid-read. Returns
	 * null on cancel, failure, a missing file, an I/O error or stale data, recording the cause
	 * with setStatus; a cancel leaves the status at LOADING. On success it also hands the playlist
	 * to AudioService.playlistLoaded before returning.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		mLoader = new Playlist.PlaylistFile();
		if (null != mLoader)
		{
			try
			{
                // Taken before the read, so read time does not add to the file's age.
                long nowMilliSecs = System.currentTimeMillis();
                mLoader.read(this, fileName);
				if (mLoader.isCancelled() || mLoader.isFailed())
				{
					// Cancelled or failed. Return null.
					if (mLoader.isFailed())
						setStatus(LoadStatus.ERROR_LOADING);
				}
				else
				{
					// Example: now 100000 and timestamp 40000 give an age of 60000 ms, accepted
					// under the one-day default of 86400000. A timestamp later than now gives a
					// negative age, which counts as stale unless the max is 0 or less.
					long fileAgeMilliSecs = nowMilliSecs - mLoader.timestamp;
					if ((maxAgeMilliSecs <= 0)
							|| ((fileAgeMilliSecs >= 0) && (fileAgeMilliSecs <= maxAgeMilliSecs)))
					{
						playlist = mLoader.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
					else
					{
						// Playlist is stale. Return null.
						setStatus(LoadStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// No playlist file. Return null.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Playlist could not be read. Return null.
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Works from any context because the status lives in shared preferences; returns UNKNOWN when
	 * nothing has been written yet.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper)
	{
		LoadStatus loadStatus = LoadStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
                    Context.MODE_PRIVATE);
		if (null != sharedPrefs)
		{
			if (sharedPrefs.contains(STATUS_KEY))
			{
				loadStatus = LoadStatus.valueOf(sharedPrefs.getString(STATUS_KEY, 
						LoadStatus.UNKNOWN.name()));
			}
		}
		return loadStatus;
	}

	/**
	 * Seeds the playlist that a later EXPAND or SAVE request works on, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		mCurrentPlaylist = playlist;
	}

	/**
	 * Null playlist or a null or empty name gives ERROR_SAVING and an error broadcast with the
	 * name. Otherwise it writes through a new PlaylistFile held in mLoader; while the status is
	 * SAVING, onDestroy leaves that loader running.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((null == playlist) || (null == fileName) || "".equals(fileName))
		{
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(LoadStatus.SAVING);

			// Save the playlist

			mLoader = new Playlist.PlaylistFile(playlist);
			if (null == mLoader)
			{
				return;
			}
			else
			{
				try
				{
					mLoader.write(this, fileName);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}			    					
		}
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Reflects the last persisted status, not whether the service is still running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return mCurrentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
	}

	/**
	 * Memory copy first for the broadcasts, then the preferences copy for the static queries.
	 */
	private void setStatus(LoadStatus status)
	{
		mStatus = status;
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * commit writes synchronously, so the status is stored before the next step runs.
	 */
	private void saveStatus(String key, LoadStatus status)
	{
		SharedPreferences sharedPrefs = 
			getSharedPreferences(SHARED_PREFS_NAME,
                    Context.MODE_PRIVATE);
		if (null != sharedPrefs)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running loader is switched to CANCELLED mode, and the expander is cancelled
		// the same way.
		if ((mStatus != LoadStatus.SAVING) && (null != mLoader))
		{
			// A save in progress is not interrupted

			if (mLoader.isPending() || mLoader.isRunning())
			{
				// sets cancelled mode
				mLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED; 
			}
		}
		if ((null != mExpander)
				&& (mExpander.isPending() || mExpander.isRunning()))
		{
			// ok to cancel the expansion
			mExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Called on the worker thread, one queued intent at a time, in arrival order.
		if (null != intent)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);

				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Set maxAge to 1 day by default
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);
				if ((playlistFileName != null)
						&& !"".equals(playlistFileName))
				{
					Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
					// Any of three cancel signals counts: the service-wide flag, the loader's
					// state, or the expander's.
					if (mCancelled || (null != mLoader && mLoader.isCancelled())
							|| (null != mExpander && mExpander.isCancelled()))
					{
						// Explicitly cancelled
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					else
					{
						if (null != loadedPlaylist)
							broadcastPlaylistLoaded(playlistFileName,
									loadedPlaylist);
						else
							broadcastPlaylistNotLoaded(playlistFileName);
					}
				}
				else
				{
					// Bad playlist file name
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion works on mCurrentPlaylist, so a LOAD or setCurrentPlaylist must come
				// first.
				setStatus(LoadStatus.EXPANDING);

				// Get and expand the playlist
				Playlist playlistToExpand = mCurrentPlaylist;
				if (null != playlistToExpand)
				{
					Playlist playlist = null;
					String playlistId = playlistToExpand.id;

					// Each of the four string-array resource IDs must be supplied; a missing extra
					// defaults to 0, for which getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save runs only when a non-empty file name is present and the flag is true.
					boolean saveRequested = (null != filename) && !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (mCancelled)
					{
						// Explicitly cancelled
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}			
					else if (null != playlistToExpand)
					{
						Resources resources = getResources();
						if (null != resources)
						{
							mExpander = 
								new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (null != mExpander)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(typesResId);

								// Metadata the constructor does not take is copied across here.
								mExpander.author = playlistToExpand.author;
								mExpander.artwork = playlistToExpand.artwork;
								mExpander.description = playlistToExpand.description;
								mExpander.category = playlistToExpand.category;

								playlist = 
									mExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// A cancel that arrives during expand is only seen here, after expand returns.
					if ((null != mExpander) 
								&& mExpander.isCancelled())
					{
						// Explicitly cancelled
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (null != playlist)
						{
							setStatus(LoadStatus.EXPANDED);
							// AudioService is given the expanded playlist, as the broadcast carries.
							AudioService.playlistExpanded(playlist);
							if (null != playlist)
								broadcastPlaylistExpanded(playlist);
							// The save runs on the same worker thread after the EXPANDED
							// broadcast, so its SAVED or ERROR broadcast follows.
							if (saveRequested)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							// error, not expanded
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// No playlist to expand
					setStatus(LoadStatus.ERROR_EXPANDING);
					// Neither file name nor id is known, so the error broadcast carries only the
					// status.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Get the playlist file name
				setStatus(LoadStatus.SAVING);
				// Saves the shared current playlist; a null playlist or missing name ends in
				// ERROR_SAVING.
				savePlaylist(mCurrentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running load or expansion at once instead of waiting behind it; stopSelf then leads
		// to onDestroy.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction()))
		{
			mCancelled = true;
			if (null != mLoader)
				mLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED; // sets cancelled mode
			if (null != mExpander)
				mExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
