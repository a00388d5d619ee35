package com.ralrera.rashed;

/**
 * What the audio cache keeps for one track.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean saved;
	/** The downloaded file, relative to the cache directory. */
	public String savedPath;
	String tempPath;
	int fileSize;
	/** Playback position in milliseconds. */
	int position;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
