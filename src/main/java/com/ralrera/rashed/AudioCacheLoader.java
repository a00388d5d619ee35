package com.ralrera.rashed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file named by FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super( AudioCacheLoader.class.getSimpleName() );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		final String name = intent.getStringExtra( "com.ralrera.rashed.extra.FILENAME" );
		String result = "LOADED";
		try
		{
			AudioCacheService.registerCache( name, AudioCacheMap.read( this, name ) );
		}
		catch ( FileNotFoundException e )
		{
			result = "FILE_NOT_FOUND";
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( "com.ralrera.rashed.AudioCacheLoader.broadcast." + result )
				.addCategory( Intent.CATEGORY_DEFAULT )
				.putExtras( intent ) );
	}
}
