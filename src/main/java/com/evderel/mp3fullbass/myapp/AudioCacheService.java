/*
 * Keeps a table of cached audio items for the current cache file and runs the helper services that
 * load, save, update and download it. It starts AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater and FileDownloader with intents. Their results come back as local broadcasts
 * to four inner receivers, which update the map and re-send events under the AudioCache broadcast
 * actions. The shared state is currentCache with currentFilename, a static registry of maps keyed
 * by filename, and the pendingDownloads set with the activeDownloads counter that keeps the
 * foreground notification up. lastChangeTime and lastSaveTime decide whether a save is due when
 * the last download ends and when the service is destroyed.
 */
package com.evderel.mp3fullbass.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
  extends Service
  implements AudioCacheApi {

  /**
   * Registry of maps keyed by cache filename, shared by every instance because it is static. It is
   * null until the first registration. startSave puts a map here and passes only the filename in
   * its intent, so the map travels by name rather than inside the intent.
   */
  private static Map<String, AudioCacheMap> cacheMaps = null;

  /**
   * Set in onCreate. Every broadcast sent or received here goes through it, so the events stay
   * inside the app process.
   */
  LocalBroadcastManager localBroadcastManager;

  private FileDownloaderReceiver downloaderReceiver = null;

  private AudioCacheSaverReceiver saverReceiver = null;

  private AudioCacheLoaderReceiver loaderReceiver = null;

  private AudioCacheUpdaterReceiver updaterReceiver = null;

  /**
   * Name of the cache file that currentCache belongs to. It is "" until setCurrentFile runs.
   * FileDownloaderReceiver compares it with the AUDIO_CACHE_FILENAME extra to tell downloads
   * started for this file apart from downloads of other files.
   */
  private String currentFilename = "";

  /**
   * Optional outside listener. cacheStatusListener calls it after sending its STATUS_CHANGE
   * broadcast, and skips it when it is null.
   */
  private AudioCacheApi.StatusListener statusListener;

  private NotificationManager notificationManager;

  private NotificationCompat.Builder notificationBuilder;

  /**
   * URIs whose download was started or reported DOWNLOADING and has not ended. The code sets it
   * back to null whenever it becomes empty, so isPending must check for null.
   */
  private Set<String> pendingDownloads;

  /**
   * Wall-clock milliseconds of the last change to the map. A save is due only while this is
   * strictly newer than lastSaveTime. For example, a change at 1000 with a save at 900 needs a
   * save; after a SAVED result at 1200 it no longer does.
   */
  private long lastChangeTime;

  /**
   * Set only when the saver reports SAVED for the pending filename. A cancelled or failed save
   * leaves it alone, so the next saveIfChanged tries again.
   */
  private long lastSaveTime;

  /**
   * Filename of the save in progress, or "" for none. startSave skips a second request for the
   * same name, and the saver receiver ignores results for any other name. It stays null until
   * onCreate sets it to "".
   */
  private String pendingSaveFilename;

  /**
   * Filename of the load in progress, or "" for none. It filters the loader's CANCELLED,
   * FILE_NOT_FOUND and ERROR results, and it stops startLoad from starting the same load twice.
   */
  private String pendingLoadFilename;

  /**
   * Number of downloads holding the foreground notification. It goes up in
   * startForegroundNotification and down on each terminal event of a pending URI. It is clamped at
   * zero, and reaching zero triggers a save and removes the notification.
   */
  private int activeDownloads;

  /**
   * A load waiting for the current save to finish. Any result of that save (saved, cancelled or
   * failed) starts it and clears it. startLoad, or a LOADED result for the same name, also clears
   * it.
   */
  private String queuedFilename = "";

  /**
   * A null or empty filename is ignored. A null map removes the entry under that name, which is
   * how mergeCache forgets a file once it has merged it. The registry is created on first use.
   */
  public static void registerCacheMap(final String filename, final AudioCacheMap audio_cache) {
    if (filename != null && !filename.isEmpty()) {
      if (AudioCacheService.cacheMaps == null) {
        AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
      }
      if (AudioCacheService.cacheMaps != null) {
        if (audio_cache != null) {
          AudioCacheService.cacheMaps.put(filename, audio_cache);
        } else {
          AudioCacheService.cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, when no registry exists yet, or when nothing is
   * registered under that name.
   */
  public static AudioCacheMap getCacheMap(final String filename) {
    if (filename != null && !filename.isEmpty()) {
      if (AudioCacheService.cacheMaps != null) {
        return AudioCacheService.cacheMaps.get(filename);
      }
    }
    return null;
  }

  /**
   * Turns file-deletion results reported by a map into a DELETED broadcast, or into an ERROR
   * broadcast carrying the localized message with the target path.
   */
  private AudioCacheMap.EventListener cacheEventListener = new AudioCacheMap.EventListener() {

    @Override
    public final void onFileDeleted(final String from, final String to, final boolean result) {
      if (result) {
        broadcastDeleted(from, to);
      } else {
        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
      }
    }

  };

  /**
   * Created with the service, so lookups and downloads work before any cache file is chosen.
   * switchToFile, mergeCache and onCreate may replace it later.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheEventListener);

  /**
   * The single size value passed to every AudioCacheMap created in this class.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Writes the flag notfound_<filename> = true into the private "AudioCacheService" preferences.
   * preload checks this flag and skips the file after that. apply() writes the change in the
   * background.
   */
  private static void markNotFound(final Context context, final String filename) {
    if (filename != null && !filename.isEmpty()) {
      final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (settings != null) {
        final SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map first, so that when the saver starts it can find the map by the filename in
   * the intent. It does nothing for a null or empty name, a null map, or a name whose save is
   * already pending. ContextCompat chooses a foreground start on newer platforms.
   */
  private void startSave(final String filename, final AudioCacheMap audio_cache) {
    if (filename != null && !filename.isEmpty() && audio_cache != null) {
      if (!filename.equals(pendingSaveFilename)) {
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(filename, audio_cache);
        intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME", filename);
        pendingSaveFilename = filename;
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * If no map is registered under the name, an empty map (with save=true, the current map) is
   * registered and made current, and the file is loaded in the background. The LOADED broadcast
   * then calls this again with save=true. With save=true, the entries of the current map are
   * merged into a different registered map before it becomes current.
   */
  private void switchToFile(final String newFilename, final boolean save) {
    AudioCacheMap new_cache = AudioCacheService.getCacheMap(newFilename);
    if (new_cache == null) {
      // A fresh empty map is used when save is false, or when there is no map at all. With save
      // true, the map in use keeps its entries and is simply registered under the new name.
      if (!save || currentCache == null) {
        currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheEventListener);
      }
      currentCache.statusListener = cacheStatusListener;
      // Registered before the load starts, so the registry already has an entry for this name
      // while the loader runs.
      AudioCacheService.registerCacheMap(newFilename, currentCache);
      startLoad(newFilename);
    } else {
      // Make sure we set the listeners!
      new_cache.eventListener = cacheEventListener;
      new_cache.statusListener = cacheStatusListener;
      // The registry can hold a different map for this name once the loader has finished, so
      // entries gathered in the meantime are merged in rather than lost.
      if (save && currentCache != null && new_cache != currentCache) {
        new_cache.merge(currentCache);
      }
      currentCache = new_cache;
    }
    // Updated in both branches. The LOADED handler checks this name to decide whether a finished
    // load still applies.
    currentFilename = newFilename;
  }

  /**
   * Handles a preload result. It folds the current entries into the map registered under
   * loadFilename, makes that map current under currentFilename, then deletes the loaded file,
   * flags it as not found and drops its registry entry. For example, preload("a") while "b" is
   * current ends with a's entries plus b's registered as "b", and "a" gone. It returns false for
   * an empty name, for the current name, or when no map is registered.
   */
  private boolean mergeCache(final String loadFilename) {
    if (loadFilename != null && !loadFilename.isEmpty() && !loadFilename.equals(currentFilename)) {
      final AudioCacheMap new_cache = AudioCacheService.getCacheMap(loadFilename);
      if (new_cache != null) {
        new_cache.eventListener = cacheEventListener;
        new_cache.statusListener = cacheStatusListener;
        if (new_cache != currentCache && currentCache != null) {
          new_cache.merge(currentCache);
        }
        currentCache = new_cache;
        // Re-registers under the current name, so the merged map replaces the old one for later
        // lookups and saves.
        AudioCacheService.registerCacheMap(currentFilename, currentCache);

        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place the loader read it from.
        final File cacheFile = getFileStreamPath(loadFilename);
        final String cacheFilePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
          // The delete runs in the background. Its result is ignored because the entries already
          // live in the merged map.
          final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(final boolean result) {
            }
          });
          deleteTask.execute(cacheFilePath);
        }
        // Set after the merge so that a later preload of the same name does not load a file that
        // no longer exists.
        AudioCacheService.markNotFound(this, loadFilename);
        AudioCacheService.registerCacheMap(loadFilename, null);
        return true;
      }
    }
    return false;
  }

  /**
   * Reached when the last active download ends and from onDestroy. It saves under currentFilename
   * only when a change is newer than the last completed save.
   */
  private void saveIfChanged() {
    if (isSaveNeeded()) {
      startSave(currentFilename, currentCache);
    }
  }

  private void broadcastAlreadyInCache(final String fullUri, final String fileUri) {
    final Intent intent = new Intent();
    intent.setAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI", fullUri);
    intent.putExtra("com.evderel.mp3fullbass.myapp.extra.TO_PATH", fileUri);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Strictly greater, so a change stamped in the same millisecond as the save does not count as a
   * change.
   */
  private boolean isSaveNeeded() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused. PROGRESS updates only change its text and progress bar before posting
   * it again. The "audio_cache" channel it names is created in onCreate on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true).setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Each call posts the same notification id again, so several downloads share one notification
   * while the counter tracks how many are running.
   */
  private void startForegroundNotification(final Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * A set, so a DOWNLOADING broadcast for a URI that startDownload already added does not create a
   * second entry.
   */
  private void addPendingDownload(final String from) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(from);
  }

  /**
   * Each status change reported by a map that has this listener stamps lastChangeTime, so the next
   * saveIfChanged writes it. It then broadcasts STATUS_CHANGE with the status as its enum name.
   */
  private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {

    @Override
    public final void onStatusChanged(final String fullUri, final CacheItem.Status newState) {
      // Remember that the service was changed and so we need to be saved eventually.
      lastChangeTime = System.currentTimeMillis();
      final Intent intent = new Intent();
      intent.setAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.evderel.mp3fullbass.myapp.extra.STATUS", newState.name());
      intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FILE", fullUri);
      localBroadcastManager.sendBroadcast(intent);
      if (statusListener != null) {
        statusListener.onStatusChanged(fullUri, newState);
      }
    }

  };

  /**
   * The target name can differ from currentFilename when SAVE_CACHE names another file. startSave
   * then registers the current map under that name too.
   */
  private void saveCurrent(final String savingFile) {
    startSave(savingFile, currentCache);
  }

  /**
   * The DOWNLOADED, DELETED, ERROR, LOADED and CANCELLED senders below all send the AudioCache
   * action with category DEFAULT through the local manager, so receivers must match that category.
   */
  final void broadcastDownloaded(final String fullUri, final String fileUri) {
    final Intent intent = new Intent();
    intent.setAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI", fullUri);
    intent.putExtra("com.evderel.mp3fullbass.myapp.extra.TO_PATH", fileUri);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(final String fullUri, final String fileUri) {
    final Intent intent = new Intent();
    intent.setAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI", fullUri);
    intent.putExtra("com.evderel.mp3fullbass.myapp.extra.TO_PATH", fileUri);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Error without a message. FILE is sent as an empty string, so listeners cannot tie this error
   * to one item.
   */
  final void broadcastError() {
    final Intent intent = new Intent();
    intent.setAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(final String fullUri, final String message) {
    final Intent intent = new Intent();
    intent.setAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evderel.mp3fullbass.myapp.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FILE", fullUri);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(final Intent intent) {
    // A new binder wrapping this service is returned for each bind, giving bound clients direct
    // calls to the public methods.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only on Android O and later. Low importance, with lights and
    // vibration turned off, keeps download progress quiet, and it is hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      // Register the channel with the system
      notificationManager.createNotificationChannel(channel);
    }

    // The NO_CACHE sentinel is swapped for a real map so that status changes have somewhere to be
    // recorded.
    if (currentCache == null || currentCache == AudioCacheMap.NO_CACHE) {
      currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheEventListener);
    }
    // Set here because a map built at field initialization has no status listener yet.
    currentCache.statusListener = cacheStatusListener;
    // Each receiver is registered only when its field is null, so a second onCreate on the same
    // object would not register it twice.
    if (downloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.evderel.mp3fullbass.myapp.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.evderel.mp3fullbass.myapp.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.evderel.mp3fullbass.myapp.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Clears any stale save marker, so results that arrive once the receiver is in place are
        // matched against a clean state.
        pendingSaveFilename = "";
      }
    }

    if (loaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.evderel.mp3fullbass.myapp.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.evderel.mp3fullbass.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.evderel.mp3fullbass.myapp.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.evderel.mp3fullbass.myapp.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        pendingLoadFilename = "";
      }
    }

    if (updaterReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.evderel.mp3fullbass.myapp.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.evderel.mp3fullbass.myapp.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.evderel.mp3fullbass.myapp.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed before the final save, so no later helper broadcast reaches this
    // service while it shuts down.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      pendingSaveFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      pendingLoadFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The service is about to close, make sure we saved the cache.
    saveIfChanged();

    // The map may stay in the static registry after this service is gone, so its listeners are
    // cleared to stop it calling back into the destroyed service.
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.eventListener = null;
    }
    currentCache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Dispatches on the action string. Unknown actions fall through and only return
    // START_NOT_STICKY.
    final String action = intent.getAction();
    if (action.equals("com.evderel.mp3fullbass.myapp.AudioCache.action.START")) {
      // do nothing...
    } else if (action.equals("com.evderel.mp3fullbass.myapp.AudioCache.action.SAVE_CACHE")) {
      String save_filename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME");
      // A missing or empty FILENAME extra falls back to the current file. If both are empty,
      // saveCurrent gets an empty name and startSave ignores it.
      if ((save_filename == null || save_filename.isEmpty()) && (currentFilename != null && !currentFilename.isEmpty())) {
        save_filename = currentFilename;
      }
      final boolean onlyIfChanged = intent.getBooleanExtra("com.evderel.mp3fullbass.myapp.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE request saves even with no
      // changes.
      if (!onlyIfChanged || isSaveNeeded()) {
        saveCurrent(save_filename);
      }
    } else if (action.equals("com.evderel.mp3fullbass.myapp.AudioCache.action.LOAD_CACHE")) {
      String load_filename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME");
      // Same fallback as for a save. An empty result reaches startLoad, which ignores it.
      if ((load_filename == null || load_filename.isEmpty()) && (currentFilename != null && !currentFilename.isEmpty())) {
        load_filename = currentFilename;
      }
      startLoad(load_filename);
    } else if (action.equals("com.evderel.mp3fullbass.myapp.AudioCache.action.SET_ITEM")) {
      // Not handled.
    } else if (action.equals("com.evderel.mp3fullbass.myapp.AudioCache.action.DOWNLOAD")) {
      final String fullUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.evderel.mp3fullbass.myapp.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.evderel.mp3fullbass.myapp.extra.AUTOPLAY", false);
      final PendingIntent autoplayIntent = intent.getParcelableExtra("com.evderel.mp3fullbass.myapp.extra.AUTOPLAY_INTENT");
      startDownload(fullUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.evderel.mp3fullbass.myapp.AudioCache.action.DELETE")) {
      final String fullUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI");
      deleteCache(fullUri);
    }

    // Do not restart the service after it has been killed.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(final Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    return true;
  }

  /**
   * Applies FileDownloader events to the current map. An event counts when it was started for the
   * current file, or when the current map already tracks its URI. The other events are dropped,
   * except that DOWNLOADED from another file is handed to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      final String cacheFilename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.AUDIO_CACHE_FILENAME");
      // True only when the download was started while this cache file was current, because
      // startDownload tags each request with currentFilename.
      final boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

      if ("com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fullUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI");
        if (fullUri != null && !fullUri.isEmpty()) {
          // Marking the URI pending here lets later terminal events decrement activeDownloads,
          // even for downloads this instance did not start.
          if (isCurrent || currentCache.contains(fullUri)) {
            final String fileUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.TO_PATH");
            currentCache.setStatus(fullUri, CacheItem.Status.DOWNLOADING);
            addPendingDownload(fullUri);
            final Intent downloading_intent = new Intent();
            downloading_intent.setAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast.DOWNLOADING");
            downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);
            downloading_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI", fullUri);
            downloading_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.TO_PATH", fileUri);
            localBroadcastManager.sendBroadcast(downloading_intent);
          }
        }
      }

      if ("com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fullUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI");
        if (fullUri != null && !fullUri.isEmpty()) {
          if (isCurrent || currentCache.contains(fullUri)) {
            final String fileUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.TO_PATH");
            // Set cached before changing status, so a listener that sees DOWNLOADED already finds
            // the item cached.
            currentCache.setCached(fullUri, true);
            currentCache.setStatus(fullUri, CacheItem.Status.DOWNLOADED);
            final boolean autoplay = intent.getBooleanExtra("com.evderel.mp3fullbass.myapp.extra.AUTOPLAY", false);
            if (autoplay) {
              final PendingIntent autoplayIntent = intent.getParcelableExtra("com.evderel.mp3fullbass.myapp.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (final PendingIntent.CanceledException e) {
                  // Ignore: the autoplay intent was cancelled.
                }
              }
            }
            // Read before the URI is removed from pendingDownloads just below. Reading it
            // afterwards would always give false for a download of another file.
            final boolean decrement_active = isCurrent || isPending(fullUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fullUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            AudioCacheService.this.broadcastDownloaded(fullUri, fileUri);
            if (decrement_active) {
              --activeDownloads;
              // When the last active download ends, the map is saved if it changed and the
              // notification is removed. The count is clamped at zero in case more terminal events
              // arrive than starts.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download for another cache file is recorded in that file by AudioCacheUpdater. If
          // the current map also tracks the URI, both this branch and the one above run.
          if (!isCurrent) {
            final String fileUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.TO_PATH");
            if (cacheFilename != null && !cacheFilename.isEmpty() && fullUri != null && !fullUri.isEmpty() && fileUri != null && !fileUri.isEmpty()) {
              // Let the updater record the download in the cache file it belongs to.
              final Intent update_download_intent = new Intent("com.evderel.mp3fullbass.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // All downloader extras, including autoplay, are copied first, and the three
                // updater extras are written after them so they take precedence.
                update_download_intent.putExtras(intent.getExtras());
              }
              update_download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              update_download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.KEY", fullUri);
              update_download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.PATH", fileUri);
              ContextCompat.startForegroundService(AudioCacheService.this, update_download_intent);
            }
          }
        }
      }

      if ("com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fullUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI");
        if (fullUri != null && !fullUri.isEmpty()) {
          if (isCurrent || currentCache.contains(fullUri)) {
            final long downloaded = intent.getLongExtra("com.evderel.mp3fullbass.myapp.extra.PROGRESS_BYTES", 0L);
            final long total = intent.getLongExtra("com.evderel.mp3fullbass.myapp.extra.TOTAL_BYTES", 0L);
            final String fileUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.TO_PATH");
            String fileName = "";
            if (fileUri != null) {
              fileName = fileUri;
              // Keeps only the last path segment for the notification text. It looks for '/' first
              // and '\\' only if there is none. For example, "/data/audio/song.mp3" becomes
              // "song.mp3", and a bare "song.mp3" stays as it is.
              int lastSlashIndex = fileUri.lastIndexOf('/');
              if (lastSlashIndex < 0) {
                lastSlashIndex = fileUri.lastIndexOf('\\');
              }
              if (lastSlashIndex >= 0) {
                fileName = fileUri.substring(lastSlashIndex + 1);
              }
            }
            // set notification progress
            final Notification notification = getNotificationBuilder().setContentText(fileName)
              .setProgress((int) total, (int) downloaded, false).build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      if ("com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fullUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI");
        if (fullUri != null && !fullUri.isEmpty()) {
          if (isCurrent || currentCache.contains(fullUri)) {
            currentCache.setStatus(fullUri, CacheItem.Status.CANCELLED);
            // Only downloads counted by this service release the count, which keeps
            // activeDownloads matched with startForegroundNotification and the DOWNLOADING
            // handler.
            if (isCurrent || isPending(fullUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fullUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }

      if ("com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fullUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI");
        if (fullUri != null && !fullUri.isEmpty()) {
          if (isCurrent || currentCache.contains(fullUri)) {
            // Mark the item as failed.
            currentCache.setStatus(fullUri, CacheItem.Status.ERROR);
            final String errorMessage = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.ERROR_MESSAGE");
            // A message supplied by the downloader is sent on with the URI. Otherwise the generic
            // error without a file is sent.
            if (errorMessage != null && !errorMessage.isEmpty()) {
              broadcastErrorMessage(fullUri, errorMessage);
            } else {
              broadcastError();
            }
            if (isCurrent || isPending(fullUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fullUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results. Only a result for pendingSaveFilename counts. Each outcome
   * clears the pending save and then starts any queued load, so a load never overlaps the save of
   * the same data.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.evderel.mp3fullbass.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME");
        if (filename != null && filename.equals(pendingSaveFilename)) {
          // Recorded only for a successful save, which makes isSaveNeeded false until the next
          // change.
          lastSaveTime = System.currentTimeMillis();
          final Intent saved_intent = new Intent();
          saved_intent.setAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast.SAVED");
          saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
          saved_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(saved_intent);
          pendingSaveFilename = "";
          // Save's over: start the queued load, if any.
          if (queuedFilename != null && !queuedFilename.isEmpty()) {
            startLoad(queuedFilename);
            queuedFilename = "";
          }
        }
      }

      if ("com.evderel.mp3fullbass.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME");
        if (filename != null && filename.equals(pendingSaveFilename)) {
          AudioCacheService.this.broadcastCancelled(filename);
          pendingSaveFilename = "";
          // Start the queued load even though the save did not complete.
          if (queuedFilename != null && !queuedFilename.isEmpty()) {
            startLoad(queuedFilename);
            queuedFilename = "";
          }
        }
      }

      if ("com.evderel.mp3fullbass.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME");
        if (filename != null && filename.equals(pendingSaveFilename)) {
          broadcastError();
          pendingSaveFilename = "";
          // Start the queued load even though the save failed.
          if (queuedFilename != null && !queuedFilename.isEmpty()) {
            startLoad(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results. MERGE_AND_DELETE marks results of preload, which are merged
   * into the current map. Results without it complete a switch started by switchToFile.
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.evderel.mp3fullbass.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String loadFilename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME");
        if (loadFilename != null && !loadFilename.isEmpty()) {
          final boolean merge_and_delete = intent.getBooleanExtra("com.evderel.mp3fullbass.myapp.extra.MERGE_AND_DELETE", false);
          if (merge_and_delete) {
            // LOADED is re-sent only when a merge happened, and the merge counts as a change so
            // the combined map gets saved.
            final boolean merged = mergeCache(loadFilename);
            if (merged) {
              lastChangeTime = System.currentTimeMillis();
              AudioCacheService.this.broadcastLoaded(loadFilename);
            }
          } else {
            // A load that finishes after the user has moved to another file is ignored, and its
            // pendingLoadFilename is left as it is.
            if (loadFilename.equals(currentFilename)) {
              // Only switch maps when the loaded file is still the current one.
              switchToFile(loadFilename, true);
              if (loadFilename.equals(queuedFilename)) {
                queuedFilename = "";
              }
              lastChangeTime = System.currentTimeMillis();
              AudioCacheService.this.broadcastLoaded(loadFilename);
              pendingLoadFilename = "";
            }
          }
        }
      }

      if ("com.evderel.mp3fullbass.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String loadFilename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME");
        if (loadFilename != null && loadFilename.equals(pendingLoadFilename)) {
          AudioCacheService.this.broadcastCancelled(loadFilename);
          pendingLoadFilename = "";
        }
      }

      if ("com.evderel.mp3fullbass.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String loadFilename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME");
        final boolean merge_and_delete = intent.getBooleanExtra("com.evderel.mp3fullbass.myapp.extra.MERGE_AND_DELETE", false);
        // A preload target that does not exist is flagged, so preload skips it from then on. No
        // error is broadcast for a preload.
        if (merge_and_delete) {
          AudioCacheService.markNotFound(AudioCacheService.this, loadFilename);
        } else {
          if (loadFilename != null && loadFilename.equals(pendingLoadFilename)) {
            broadcastError();
            pendingLoadFilename = "";
          }
        }
      }

      if ("com.evderel.mp3fullbass.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String loadFilename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME");
        final boolean merge_and_delete = intent.getBooleanExtra("com.evderel.mp3fullbass.myapp.extra.MERGE_AND_DELETE", false);
        // Errors from preloads are dropped. Only the pending foreground load reports an error.
        if (!merge_and_delete) {
          if (loadFilename != null && loadFilename.equals(pendingLoadFilename)) {
            broadcastError();
            pendingLoadFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results for downloads recorded in another cache file. SAVED fires
   * the autoplay intent and always broadcasts DOWNLOADED. Every outcome releases the download
   * count, but only when the key is still pending.
   */
  public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.evderel.mp3fullbass.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // file recorded by the AudioCacheUpdater service
        final String fullUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.KEY");
        if (fullUri != null && !fullUri.isEmpty()) {
          final String final_path = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.PATH");
          final boolean autoplay = intent.getBooleanExtra("com.evderel.mp3fullbass.myapp.extra.AUTOPLAY", false);
          if (autoplay) {
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.evderel.mp3fullbass.myapp.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (final PendingIntent.CanceledException e) {
                // Ignore: the autoplay intent was cancelled.
              }
            }
          }
          if (AudioCacheService.this.isPending(fullUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fullUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            AudioCacheService.this.broadcastDownloaded(fullUri, final_path);
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            AudioCacheService.this.broadcastDownloaded(fullUri, final_path);
          }
        }
      } else if ("com.evderel.mp3fullbass.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String fullUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.KEY");
        if (fullUri != null && !fullUri.isEmpty()) {
          if (AudioCacheService.this.isPending(fullUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fullUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.evderel.mp3fullbass.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String fullUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.KEY");
        if (fullUri != null && !fullUri.isEmpty()) {
          if (AudioCacheService.this.isPending(fullUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fullUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Loads another cache file in the background so its entries can be merged into the current map
   * (see mergeCache). Files flagged as not found and the current file are skipped. The request is
   * not tracked in pendingLoadFilename, so its result is told apart only by the MERGE_AND_DELETE
   * extra.
   */
  public final void preload(final String filename) {
    if (!filename.isEmpty()) {
      // Pre-load an existing map.
      final String notfound_key = "notfound_" + filename;
      boolean notfound = false;
      if (!filename.isEmpty()) {
        final SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
          notfound = settings.getBoolean(notfound_key, false);
        }
      }
      if (!notfound) {
        if (!filename.equals(currentFilename)) {
          // Start cache loading service
          final Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME", filename);
          intent.putExtra("com.evderel.mp3fullbass.myapp.extra.MERGE_AND_DELETE", true);
          startService(intent);
        }
      }
    }
  }

  /**
   * Ignores null or empty names and a load already pending for the same name. It records the
   * pending name before starting the loader, so the loader's broadcasts can be matched.
   */
  final void startLoad(final String loadFilename) {
    if (loadFilename != null && !loadFilename.isEmpty()) {
      if (!loadFilename.equals(pendingLoadFilename)) {
        // Start cache loading service
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME", loadFilename);
        pendingLoadFilename = loadFilename;
        startService(intent);
        // A queued name that is started here is dequeued, so the saver receiver does not start it
        // again.
        if (loadFilename.equals(queuedFilename)) {
          queuedFilename = "";
        }
      }
    }
  }

  /**
   * This method and the accessors below pass the call to the current map. After onDestroy clears
   * it, they return false, an empty item or "" instead, and setters do nothing.
   */
  public final boolean isCacheTracked(final String fullUri) {
    if (currentCache != null) {
      return currentCache.contains(fullUri);
    }
    return false;
  }

  public final CacheItem getCacheItem(final String fullUri) {
    if (currentCache != null) {
      return currentCache.getItem(fullUri);
    }
    return CacheItem.empty();
  }

  public final boolean isCached(final String fullUri) {
    if (currentCache != null) {
      return currentCache.isCached(fullUri);
    }
    return false;
  }

  public final void markItemFlag(final String fullUri, final boolean newState) {
    if (currentCache != null) {
      currentCache.setCached(fullUri, newState);
    }
  }

  public final void setItemState(final String fullUri, final CacheItem.Status newState) {
    if (currentCache != null) {
      currentCache.setStatus(fullUri, newState);
    }
  }

  public final void setItemProgressAndState(final String uri, final int progress, final CacheItem.Status state) {
    if (currentCache != null) {
      currentCache.setProgressAndStatus(uri, progress, state);
    }
  }

  public final String getCacheDirectory() {
    if (currentCache != null) {
      return currentCache.getDirectory();
    }
    return "";
  }

  public final String getCachedPath(final String fullUri) {
    if (currentCache != null) {
      return currentCache.getPath(fullUri);
    }
    return "";
  }

  public final String getCacheFileName(final String fullUri) {
    if (currentCache != null) {
      return currentCache.getFileName(fullUri);
    }
    return "";
  }

  public final void setItemProgress(final String uri, final int progress) {
    if (currentCache != null) {
      currentCache.setProgress(uri, progress);
    }
  }

  /**
   * Returns true when the URI is already pending, already cached with its file present, or queued
   * for download. Returns false for an empty URI, no current map, or no network. The foreground
   * notification is started only for a download that is queued, so that its downloader's terminal
   * event takes it away.
   */
  public final boolean startDownload(final String fullUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
    // A URI already in flight returns true without starting a second download or adding to the
    // count.
    if (isPending(fullUri)) {
      // Item already marked for download. Don't do anything for now.
      return true;
    }
    if (currentCache != null && (fullUri != null && !fullUri.isEmpty())) {
      if (!overwrite) {
        // Without overwrite, an item marked cached whose file still exists is reported as already
        // in cache. If the file has gone, the code falls through and downloads it again.
        if (currentCache.isCached(fullUri)) {
          // The item is already cached and present on disk: no need to pick it up.
          final String fileUri = currentCache.getPath(fullUri);
          final File audioFile = new File(fileUri);
          if (audioFile.exists()) {
            currentCache.setStatus(fullUri, CacheItem.Status.READY);
            broadcastAlreadyInCache(fullUri, fileUri);
            return true;
          }
        }
      }
      // With no network the method returns false, and the status, notification and count stay
      // unchanged.
      if (NetworkUtils.isAvailable()) {
        // A download is being requested. Set the notification!
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // Start downloading the item right away!
        currentCache.setStatus(fullUri, CacheItem.Status.QUEUED);
        // Before downloading from the network, we may need
        // to make sure the directory exists!
        final File audioDirectory = new File(currentCache.getDirectory());
        audioDirectory.mkdirs();
        // Update the download intent to use the right filename.
        final String fileUri = currentCache.createPath(fullUri);
        currentCache.setPath(fullUri, fileUri);
        final Intent download_intent = new Intent(this, FileDownloader.class);
        download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI", fullUri);
        download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.TO_PATH", currentCache.getPath(fullUri));
        download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.ACCEPT_HEADER", "audio/*");
        download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.AUTOPLAY", autoplay);
        // Tags the request with the cache file in use now. If the user switches files before it
        // finishes, the receiver sees isCurrent as false and sends the result to the updater.
        download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
        final long timestamp = System.currentTimeMillis();
        download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.TIMESTAMP", timestamp);
        if (autoplayIntent != null) {
          download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.OVERWRITE", false);
        final ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        download_intent.putStringArrayListExtra("com.evderel.mp3fullbass.myapp.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
        startService(download_intent);
        // Added after the downloader starts. The DOWNLOADING handler adds the same URI again, and
        // the set ignores the duplicate.
        addPendingDownload(fullUri);
        return true;
      }
    }
    return false;
  }

  public final boolean download(final String fullUri) {
    // Plain download: no overwrite and no autoplay.
    return startDownload(fullUri, false, false, null);
  }

  public final void cancelDownload(final String fullUri) {
    // Cancelling is sent only while the item is QUEUED or DOWNLOADING. The downloader's CANCELLED
    // broadcast then updates the status and releases the count.
    if (currentCache != null && (fullUri != null && fullUri.length() > 0)) {
      final CacheItem.Status state = currentCache.getStatus(fullUri);
      if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
        // Both the action and the target class are set on the intent.
        final Intent cancel_download_intent = new Intent("com.evderel.mp3fullbass.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancel_download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI", fullUri);
        final long timestamp = System.currentTimeMillis();
        cancel_download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.TIMESTAMP", timestamp);
        // Tagged with the current file, like the download request, so the downloader's CANCELLED
        // broadcast is matched the same way.
        cancel_download_intent.putExtra("com.evderel.mp3fullbass.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(cancel_download_intent);
      }
    }
  }

  /**
   * Returns true as soon as the delete is started. The outcome arrives later through the callback.
   * If the file is already gone, the flags are reset at once and nothing is broadcast.
   */
  public final boolean deleteCache(final String fullUri) {
    // Returns false unless the URI is tracked as cached. A cached item with an empty path still
    // returns true without doing anything.
    if (currentCache != null && (fullUri != null && !fullUri.isEmpty()) && currentCache.isCached(fullUri)) {
      final String fileUri = currentCache.getPath(fullUri);
      if (fileUri != null && !fileUri.isEmpty()) {
        final File audioFile = new File(fileUri);
        if (audioFile.exists()) {
          // The map the file belongs to: currentCache may be switched or cleared before the result.
          final AudioCacheMap cache = currentCache;
          final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(final boolean result) {
              if (result) {
                cache.setCached(fullUri, false);
                cache.setStatus(fullUri, CacheItem.Status.READY);
                broadcastDeleted(fullUri, fileUri);
              } else {
                broadcastErrorMessage(fullUri, getString(R.string.unable_to_delete_file, fileUri));
              }
            }
          });
          deleteTask.execute(fileUri);
        } else {
          // The file is already missing, so only the flags are reset, on the current map right
          // away.
          currentCache.setCached(fullUri, false);
          currentCache.setStatus(fullUri, CacheItem.Status.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Switching to the same file does nothing. The first file set keeps the entries collected so far
   * and moves them under the new name. Otherwise the old map is registered and saved under the old
   * name, and then a fresh map is loaded. For example, with "a" current, setCurrentFile("b") saves
   * "a", registers an empty map as "b", and starts loading "b".
   */
  public final void setCurrentFile(final String filename) {
    if (!filename.isEmpty()) {
      if (currentCache != null) {
        if (filename.equals(currentFilename)) {
          // Just the same file: no need to change any map!
          return;
        }
        if (currentFilename == null || currentFilename.isEmpty()) {
          switchToFile(filename, true);
          return;
        }
        AudioCacheService.registerCacheMap(currentFilename, currentCache);
        saveCurrent(currentFilename);
      }
      // Also reached when currentCache is null after onDestroy. In that case switchToFile builds a
      // new map.
      switchToFile(filename, false);
    }
  }

  final boolean isPending(final String fullUri) {
    // Null-safe for both the set and the URI, because pendingDownloads is null whenever it is
    // empty.
    return pendingDownloads != null && fullUri != null && pendingDownloads.contains(fullUri);
  }

}
