/*
 * Lets a bound screen pick its cache file, start, cancel and delete downloads by full URI, and ask
 * whether and where a URI is cached.
 */
package com.evderel.mp3fullbass.myapp;

import android.app.PendingIntent;

/**
 * The calls that the player screens make on AudioCacheService through its LocalBinder.
 */
public interface AudioCacheApi {

  /**
   * Gets each status change of a URI's cache item.
   */
  interface StatusListener {
    void onStatusChanged(String fullUri, CacheItem.Status newState);
  }

  void setCurrentFile(String filename);

  boolean startDownload(String fullUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean download(String fullUri);

  void cancelDownload(String fullUri);

  boolean deleteCache(String fullUri);

  boolean isCached(String fullUri);

  CacheItem getCacheItem(String fullUri);

  String getCachedPath(String fullUri);

}
