package com.ralrera.rashed;

/**
 * The audio cache's settings: caching on, auto-remove-saved and auto-download off unless set.
 */
public final class CacheSettings
{
	static boolean enabled = true;
	static boolean autoRemoveSaved;
	static boolean autoDownload;

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static boolean isAutoRemoveSaved()
	{
		return autoRemoveSaved;
	}

	public static boolean isAutoDownload()
	{
		return autoDownload;
	}
}
