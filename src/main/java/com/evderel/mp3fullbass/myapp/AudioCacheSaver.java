package com.evderel.mp3fullbass.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name, then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver
  extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Started with startForegroundService, so it must call startForeground soon.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
      .setSmallIcon(android.R.drawable.stat_notify_sync).build());
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME");
    final AudioCacheMap audio_cache = AudioCacheService.getCacheMap(filename);
    final Intent reply = new Intent("com.evderel.mp3fullbass.myapp.AudioCacheSaver.broadcast.ERROR");
    if (audio_cache != null) {
      try {
        AudioCacheMap.write(this, filename, audio_cache);
        reply.setAction("com.evderel.mp3fullbass.myapp.AudioCacheSaver.broadcast.SAVED");
      } catch (final IOException e) {
        // Reported as ERROR.
      }
    }
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

}
