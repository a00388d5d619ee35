package com.ralrera.rashed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Completes a download that ended after the user switched to another cache file: marks KEY as
 * downloaded and saved in the map of AUDIO_CACHE_FILENAME (read from its file unless registered),
 * writes that file and answers SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super( AudioCacheUpdater.class.getSimpleName() );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startForegroundNow( this );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		final String name = intent.getStringExtra( "com.ralrera.rashed.extra.AUDIO_CACHE_FILENAME" );
		final String key = intent.getStringExtra( "com.ralrera.rashed.extra.KEY" );
		String result = "SAVED";
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache( name );
			if ( cache == null )
				cache = AudioCacheMap.read( this, name );
			cache.setItemSaved( key, true );
			cache.setItemState( key, CacheItem.CacheState.DOWNLOADED );
			cache.write( this, name );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( "com.ralrera.rashed.AudioCacheUpdater.broadcast." + result )
				.addCategory( Intent.CATEGORY_DEFAULT )
				.putExtras( intent ) );
	}
}
