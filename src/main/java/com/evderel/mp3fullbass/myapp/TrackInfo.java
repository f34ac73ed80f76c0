package com.evderel.mp3fullbass.myapp;

/**
 * The tags of one track, as TrackLookup reads them.
 */
public class TrackInfo {
  public String artist;
  public String album;
  public String genre;
  public String year;
}
