/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Load reads a playlist file and checks its age. Expand builds a new playlist from the
 * loaded one plus four string-array resources. Save writes the loaded playlist out. Every step
 * records a LoadStatus both in the volatile field and in private shared preferences, so other
 * components can poll it through getStatus and the isLoading, isSaving and isExpanding helpers.
 * The static loadedPlaylist hands results between steps: a successful load or expand stores its
 * result there, and expand and save read from it. Cancel requests skip the queue in onStartCommand
 * and flag the current loader and expander.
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

public class Audioplayer_1597340299_2da04aeb92_PlaylistManager extends IntentService {
	
    /**
     * Set by a cancel request on the main thread and read on the worker thread, hence volatile;
     * once set it stays true while this service instance lives.
     */
    private volatile boolean cancelled;
    /**
     * Most recent file reader or writer, kept as a field so onStartCommand and onDestroy can
     * cancel the one in progress.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Most recent expander, kept for the same cross-thread cancellation as loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status given to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance and stays readable by callers through
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Also names the shared-preferences file that holds the persisted status.
     */
    private static final String PRIVATE_PREFIX = "com.evderel.mp3fullbass.myapp.Audioplayer_1597340299_2da04aeb92.PlaylistManager";
    private static final String PREFIX = PRIVATE_PREFIX + ".";
    
    private static final String
        ACTION_LOAD = PREFIX + "action.LOAD",
        ACTION_SAVE = PREFIX + "action.SAVE",
        ACTION_EXPAND = PREFIX + "action.EXPAND",
        ACTION_CANCEL = PREFIX + "action.CANCEL",
    
        PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED",
        PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
    
        PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED",
    
        PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED",

        ERROR_BROADCAST = PREFIX + "broadcast.ERROR",
        
        EXTRA_FILENAME = "com.evderel.mp3fullbass.myapp.PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = "com.evderel.mp3fullbass.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = "com.evderel.mp3fullbass.myapp.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.evderel.mp3fullbass.myapp.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.evderel.mp3fullbass.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.evderel.mp3fullbass.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.evderel.mp3fullbass.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = "com.evderel.mp3fullbass.myapp.PlaylistManager.extra.STATUS",
        EXTRA_PLAYLIST_ID = "com.evderel.mp3fullbass.myapp.PlaylistManager.extra.PLAYLIST_ID";

        
    /**
     * Used only when a load intent has no EXTRA_MAX_AGE_MILLISECS; 24 * 60 * 60 * 1000 gives
     * 86,400,000 ms.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
    
    public Audioplayer_1597340299_2da04aeb92_PlaylistManager() {
        super("Audioplayer_1597340299_2da04aeb92_PlaylistManager");
    }
    
    public static String getPrefix() { return PREFIX; }
    
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
    
    /**
     * Builds an explicit load intent with max age 0, which loadPlaylist treats as no age limit, so
     * the one-day default never applies to intents built here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597340299_2da04aeb92_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Updates the in-memory status and persists it under "STATUS", so polling through getStatus
     * sees the same value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    /**
     * Returns the playlist only when the read was neither cancelled nor failed and the file's
     * timestamp passes the age check. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or, on cancellation, leaves status as it was for onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            LoadStatus status = LoadStatus.ERROR_LOADING;
            try {
                // Taken before the read, so the time spent reading does not count towards the
                // file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000 and
                    // passes; a timestamp in the future gives a negative age and is rejected as
                    // STALE.
                    long age = now - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // Hands the fresh playlist to AudioService before onHandleIntent
                        // broadcasts it.
                        AudioService.playlistLoaded(playlist);
                    }
                    else
                        setStatus(LoadStatus.STALE);
                } else if (loader.isFailed())
                    setStatus(status);
                return playlist;
            }
            catch (FileNotFoundException e) {
                // A missing file is reported apart from other read errors, which keep
                // ERROR_LOADING.
                status = LoadStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(status);
        }
        return playlist;
    }
    
    /**
     * Lets callers outside the service query the persisted status, giving UNKNOWN when nothing has
     * been stored; saveStatus stores enum names, so valueOf maps them back.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand may end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.EXPANDING);
    }
    
    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED on success; a null playlist, a
     * null or empty filename, or an IOException sets ERROR_SAVING and broadcasts an error carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isOK = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            // Replaces any earlier loader, so a cancel or onDestroy during the write targets this
            // writer.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                isOK = true;
                try {
                    loader.write(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    isOK = false;
                }
            } else {
                return;
            }

            if (isOK) {
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } else {
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(LoadStatus.ERROR_SAVING);            
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get it.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers set the error status first; filename and id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast; onCreate runs before onHandleIntent handles an intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running read is marked
        // cancelled.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so pollers see LOADING at once.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // Cancellation is checked first, since a cancelled read also returns null and
                    // would otherwise be reported as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers can fetch it through
                            // getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Covers stale, missing and failed files; EXTRA_STATUS carries STALE,
                        // NOT_FOUND or ERROR_LOADING to tell them apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                
                // Expanding needs a playlist already loaded; without one it ends in
                // ERROR_EXPANDING with a null id.
                Playlist source = getLoadedPlaylist();
                String playlistId = null;
                Playlist target = null;
                
                if (source != null) {
                    playlistId = source.id;
                    
                    // Each id defaults to 0 when absent, so callers must supply all four array
                    // resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Both a non-null, non-empty filename and the flag are needed to save.
                    boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source id and name, so the expanded playlist
                            // keeps the source's identity.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);                  
                                
                                // Carry the source playlist's values over to the expanded one
                                expander.author = source.author;
                                expander.artwork = source.artwork;
                                expander.description = source.description;
                                expander.category = source.category;
                                
                                target = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                
                    // A cancel that arrives during expand wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (target != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.playlistExpanded(target);
                        if (target != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist before receivers hear of it and before
                            // any save reads it.
                            loadedPlaylist = target;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, target.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the expanded broadcast and moves status on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(target, filename);
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Also covers the invalid-input path, where savePlaylist goes straight to
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel acts while an earlier intent is
     * still in onHandleIntent instead of waiting in the queue; the cancel intent still goes to
     * super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping leads to onDestroy, which again cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so the new status is in preferences before the next step runs.
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences(PRIVATE_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
