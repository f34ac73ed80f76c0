package com.evderel.mp3fullbass.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that ended for a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME, KEY = the URI, PATH) in the map registered under that name, else the one
 * in its file, else a new one, and saves the file. Then it broadcasts SAVED with the extras it was
 * given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR.
 */
public class AudioCacheUpdater
  extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  /**
   * Started with startForegroundService, so it must call startForeground soon.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
      .setSmallIcon(android.R.drawable.stat_notify_sync).build());
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (!"com.evderel.mp3fullbass.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    final String filename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.AUDIO_CACHE_FILENAME");
    final String fullUri = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.KEY");
    AudioCacheMap audio_cache = AudioCacheService.getCacheMap(filename);
    if (audio_cache == null) {
      try {
        audio_cache = AudioCacheMap.read(this, filename);
      } catch (final IOException | ClassNotFoundException e) {
        audio_cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      }
    }
    audio_cache.setCached(fullUri, true);
    audio_cache.setPath(fullUri, intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.PATH"));
    audio_cache.setStatus(fullUri, CacheItem.Status.DOWNLOADED);
    final Intent reply = new Intent("com.evderel.mp3fullbass.myapp.AudioCacheUpdater.broadcast.SAVED");
    try {
      AudioCacheMap.write(this, filename, audio_cache);
    } catch (final IOException e) {
      reply.setAction("com.evderel.mp3fullbass.myapp.AudioCacheUpdater.broadcast.ERROR");
    }
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

}
