package com.evderel.mp3fullbass.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map of FILENAME from the app's private file of that name and registers it under that
 * name (AudioCacheService.registerCacheMap), then broadcasts LOADED; a missing file gives
 * FILE_NOT_FOUND and an unreadable one ERROR. Each carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader
  extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename = intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME");
    final Intent reply = new Intent("com.evderel.mp3fullbass.myapp.AudioCacheLoader.broadcast.LOADED");
    try {
      AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
    } catch (final FileNotFoundException e) {
      reply.setAction("com.evderel.mp3fullbass.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    } catch (final IOException | ClassNotFoundException e) {
      reply.setAction("com.evderel.mp3fullbass.myapp.AudioCacheLoader.broadcast.ERROR");
    }
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.evderel.mp3fullbass.myapp.extra.FILENAME", filename);
    reply.putExtra("com.evderel.mp3fullbass.myapp.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.evderel.mp3fullbass.myapp.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

}
