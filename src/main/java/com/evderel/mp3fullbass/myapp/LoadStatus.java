package com.evderel.mp3fullbass.myapp;

/**
 * The step a playlist manager is at, stored by name in its shared preferences.
 */
public enum LoadStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
