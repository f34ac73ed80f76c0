/*
 * RecyclerView adapter that shows a list of AudioItems handed in by setTracks. Each bound row gets
 * click and long-press listeners that pass the row's item to the Listener. The cache-state text is
 * worked out on each bind from audioCache, so it takes a rebind to show a new cache state.
 * findTrack lets the screen go from a track URL back to its item.
 */
package com.evderel.mp3fullbass.myapp;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a player screen's grid: each shows a track's title, its description and its cache
 * state. A tap and a long press are handed to the screen.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Row> {

  public interface Listener {
    void onTrackClick(AudioItem item);

    void onTrackLongClick(View row, AudioItem item);
  }

  private final Listener listener;

  /**
   * setTracks stores the caller's list itself, so later changes to that list show only after the
   * adapter is notified.
   */
  private List<AudioItem> tracks = new ArrayList<>();

  /**
   * Set once the screen is bound to AudioCacheService; until then no row shows a cache state.
   */
  AudioCacheApi audioCache;

  TrackAdapter(final Listener listener) {
    this.listener = listener;
  }

  /**
   * Every row is redrawn, because no finer change is reported.
   */
  final void setTracks(final List<AudioItem> tracks) {
    this.tracks = tracks;
    notifyDataSetChanged();
  }

  /**
   * This is a linear search that returns the first item with an equal URL, or null when none
   * matches.
   */
  final AudioItem findTrack(final String url) {
    for (final AudioItem item : tracks) {
      if (item.url.equals(url)) {
        return item;
      }
    }
    return null;
  }

  @Override
  public int getItemCount() {
    return tracks.size();
  }

  @Override
  public Row onCreateViewHolder(final ViewGroup parent, final int viewType) {
    return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
  }

  @Override
  public void onBindViewHolder(final Row row, final int position) {
    final AudioItem item = tracks.get(position);
    row.title.setText(item.title);
    row.description.setText(item.description);
    row.state.setText(stateText(item));
    // The listeners are set on every bind because rows are reused. Each lambda holds the item for
    // the current position.
    row.itemView.setOnClickListener(view -> listener.onTrackClick(item));
    row.itemView.setOnLongClickListener(view -> {
      listener.onTrackLongClick(view, item);
      // Returning true consumes the long press, so no click follows it.
      return true;
    });
  }

  private int stateText(final AudioItem item) {
    // Precedence is cached, then QUEUED or DOWNLOADING, then ERROR, then none. For example, an
    // item with cached true and status ERROR shows state_cached. With no audioCache, a new empty
    // item gives READY and not cached, which maps to state_none.
    final CacheItem cacheItem = audioCache != null ? audioCache.getCacheItem(item.url) : CacheItem.empty();
    if (cacheItem.cached) {
      return R.string.state_cached;
    }
    if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
      return R.string.state_downloading;
    }
    return cacheItem.status == CacheItem.Status.ERROR ? R.string.state_error : R.string.state_none;
  }

  static final class Row extends RecyclerView.ViewHolder {
    final TextView title;

    final TextView description;

    final TextView state;

    Row(final View view) {
      super(view);
      title = view.findViewById(R.id.track_title);
      description = view.findViewById(R.id.track_description);
      state = view.findViewById(R.id.track_state);
    }
  }
}
