/*
 * Plain holder of a track's title, url, description and type; screens play, cache and look up
 * tracks by url.
 */
package com.evderel.mp3fullbass.myapp;

/**
 * One track of a playlist.
 */
public class AudioItem
{
	public String title;
	public String url;
	public String description;
	public String type;

	public AudioItem(String title, String url, String description, String type)
	{
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}
}
