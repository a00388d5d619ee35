package com.ralrera.rashed;

/**
 * What a track-info lookup found: the title and, for a live stream, its server's figures.
 */
public final class ResolvedTrack
{
	private static final ResolvedTrack NONE = new ResolvedTrack( "" );

	/**
	 * The stream's status, 0 when it is offline, and its listener and bitrate figures.
	 */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	private final String title;

	ResolvedTrack( String title )
	{
		this.title = title;
	}

	/**
	 * The one shared result for "nothing found", compared by identity.
	 */
	public static ResolvedTrack none()
	{
		return NONE;
	}

	public String getTitle()
	{
		return title;
	}
}
