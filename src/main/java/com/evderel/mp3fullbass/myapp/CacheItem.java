package com.evderel.mp3fullbass.myapp;

import java.io.Serializable;

/**
 * One track of an AudioCacheMap.
 */
public class CacheItem
  implements Serializable {

  private static final long serialVersionUID = 1L;

  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public Status status = Status.READY;

  public int progress;

  public boolean cached;

  public String path = "";

  /**
   * Stands for "no item". A new item each time, so changing it changes no map.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }

}
