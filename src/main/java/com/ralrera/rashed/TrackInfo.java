package com.ralrera.rashed;

/**
 * A track's embedded tags, as a track-details lookup reads them.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String genre;
}
