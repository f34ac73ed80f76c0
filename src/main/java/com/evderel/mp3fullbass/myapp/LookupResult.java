package com.evderel.mp3fullbass.myapp;

/**
 * What a TrackLookup found: the track's tags, or a null trackInfo when the track has none.
 */
public class LookupResult {
  public final TrackInfo trackInfo;

  LookupResult(final TrackInfo trackInfo) {
    this.trackInfo = trackInfo;
  }
}
