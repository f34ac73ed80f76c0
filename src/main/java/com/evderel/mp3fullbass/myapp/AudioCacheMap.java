package com.evderel.mp3fullbass.myapp;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Track URI to CacheItem, bounded by the size it is given: a new URI past the bound drops the
 * least recently used entry and deletes its file. Saved with Java serialization, without the
 * listeners.
 */
public class AudioCacheMap
  implements Serializable {

  private static final long serialVersionUID = 1L;

  public interface EventListener {
    void onFileDeleted(String fullUri, String path, boolean deleted);
  }

  /**
   * Stands for "no map".
   */
  public static final AudioCacheMap NO_CACHE = new AudioCacheMap(0, null);

  public transient AudioCacheApi.StatusListener statusListener;

  public transient EventListener eventListener;

  private final int maxSize;

  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public AudioCacheMap(final int maxSize, final EventListener eventListener) {
    this.maxSize = maxSize;
    this.eventListener = eventListener;
  }

  /**
   * Reads the map from the app's private file of that name. A missing file throws
   * FileNotFoundException.
   */
  static AudioCacheMap read(final Context context, final String filename) throws IOException, ClassNotFoundException {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(filename)))) {
      return (AudioCacheMap) in.readObject();
    }
  }

  static void write(final Context context, final String filename, final AudioCacheMap audio_cache) throws IOException {
    try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
      synchronized (audio_cache) {
        out.writeObject(audio_cache);
      }
    }
  }

  /**
   * Adds the entries of the other map that this one lacks.
   */
  public synchronized void merge(final AudioCacheMap other) {
    for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      if (!items.containsKey(entry.getKey())) {
        add(entry.getKey(), entry.getValue());
      }
    }
  }

  private void add(final String fullUri, final CacheItem item) {
    if (!items.isEmpty() && items.size() >= maxSize) {
      final Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
      items.remove(eldest.getKey());
      final File file = new File(eldest.getValue().path);
      if (file.exists()) {
        final boolean deleted = file.delete();
        if (eventListener != null) {
          eventListener.onFileDeleted(eldest.getKey(), eldest.getValue().path, deleted);
        }
      }
    }
    items.put(fullUri, item);
  }

  /**
   * The item of the URI, added when missing.
   */
  private CacheItem item(final String fullUri) {
    CacheItem item = items.get(fullUri);
    if (item == null) {
      item = new CacheItem();
      add(fullUri, item);
    }
    return item;
  }

  public synchronized boolean contains(final String fullUri) {
    return items.containsKey(fullUri);
  }

  /**
   * CacheItem.empty() for a URI not in the map.
   */
  public synchronized CacheItem getItem(final String fullUri) {
    final CacheItem item = items.get(fullUri);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized boolean isCached(final String fullUri) {
    return getItem(fullUri).cached;
  }

  public synchronized void setCached(final String fullUri, final boolean cached) {
    item(fullUri).cached = cached;
  }

  public synchronized CacheItem.Status getStatus(final String fullUri) {
    return getItem(fullUri).status;
  }

  public synchronized void setStatus(final String fullUri, final CacheItem.Status status) {
    item(fullUri).status = status;
    if (statusListener != null) {
      statusListener.onStatusChanged(fullUri, status);
    }
  }

  public synchronized void setProgress(final String fullUri, final int progress) {
    item(fullUri).progress = progress;
  }

  public synchronized void setProgressAndStatus(final String fullUri, final int progress, final CacheItem.Status status) {
    setProgress(fullUri, progress);
    setStatus(fullUri, status);
  }

  public synchronized String getPath(final String fullUri) {
    return getItem(fullUri).path;
  }

  public synchronized void setPath(final String fullUri, final String path) {
    item(fullUri).path = path;
  }

  /**
   * A file in getDirectory() named after the URI's last path segment, with a prefix taken from
   * the whole URI so that distinct URIs get distinct files.
   */
  public String createPath(final String fullUri) {
    return new File(getDirectory(), getFileName(fullUri)).getPath();
  }

  public String getFileName(final String fullUri) {
    final String segment = Uri.parse(fullUri).getLastPathSegment();
    return UUID.nameUUIDFromBytes(fullUri.getBytes()) + (segment != null ? "_" + segment : "");
  }

  public String getDirectory() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "mp3fullbass").getPath();
  }

}
