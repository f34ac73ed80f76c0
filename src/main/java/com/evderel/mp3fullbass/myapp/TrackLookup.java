/*
 * Reads a track's artist, album, genre and year tags with MediaMetadataRetriever on its own thread
 * and reports them through Listener. The choice between the cached file and the URL is made once
 * per lookup. Every outcome ends in exactly one onResult call: an IOException or RuntimeException
 * from opening or reading the source also produces one onMessage call before it.
 */
package com.evderel.mp3fullbass.myapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags on a background thread, from its cached file when it has one, else from
 * its URL. The listener gets onResult(LookupResult), or onMessage(message, -1) and then
 * onResult(null) when the lookup fails.
 */
public class TrackLookup {

  public interface Listener {
    void onResult(LookupResult result);

    void onMessage(String text, int code);
  }

  private final String cachedPath;

  private final String url;

  private final Listener listener;

  TrackLookup(final String cachedPath, final String url, final Listener listener) {
    this.cachedPath = cachedPath;
    this.url = url;
    this.listener = listener;
  }

  /**
   * Returns at once. Each call spawns a new thread, so calling start twice runs two lookups and
   * delivers two results. Listener callbacks arrive on that spawned thread, not on the caller's.
   */
  final void start() {
    new Thread(this::lookup).start();
  }

  private void lookup() {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    final TrackInfo info = new TrackInfo();
    try {
      try {
        // A null or empty cached path counts as none, so the URL is opened instead.
        if (cachedPath != null && !cachedPath.isEmpty()) {
          retriever.setDataSource(cachedPath);
        } else {
          // This overload takes request headers, and an empty map sends none.
          retriever.setDataSource(url, new HashMap<String, String>());
        }
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      } finally {
        // Runs whether extraction succeeded or threw, so the retriever is freed on every path. An
        // IOException or RuntimeException thrown by release itself is also caught below.
        retriever.release();
      }
    } catch (final IOException | RuntimeException e) {
      // String.valueOf turns a null exception message into the text "null" rather than passing
      // null.
      listener.onMessage(String.valueOf(e.getMessage()), -1);
      listener.onResult(null);
      return;
    }
    // When no tag is found, the result wraps null rather than an empty TrackInfo. onResult(null)
    // therefore means failure, while a LookupResult holding null means an untagged track.
    final boolean tagged = info.artist != null || info.album != null || info.genre != null || info.year != null;
    listener.onResult(new LookupResult(tagged ? info : null));
  }
}
