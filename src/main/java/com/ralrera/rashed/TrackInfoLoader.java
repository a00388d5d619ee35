package com.ralrera.rashed;

/**
 * Takes the cache state of tracks, by track URI.
 */
public interface TrackInfoLoader
{
	interface Listener
	{
		void setItemState( String key, CacheItem.CacheState state );
	}

	void setItemInfo( String key, int position, CacheItem.CacheState state );

	void setItemState( String key, CacheItem.CacheState state );
}
