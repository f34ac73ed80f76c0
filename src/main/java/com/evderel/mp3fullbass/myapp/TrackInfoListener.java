/*
 * Receives the tags of one track as a TrackInfo.
 */
package com.evderel.mp3fullbass.myapp;

public interface TrackInfoListener {
  void onTrackInfo(TrackInfo trackInfo);
}
