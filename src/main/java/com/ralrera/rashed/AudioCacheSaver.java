package com.ralrera.rashed;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super( AudioCacheSaver.class.getSimpleName() );
	}

	/**
	 * The saver and the updater are started with startForegroundService, so they go into the
	 * foreground first, on the channel that AudioCacheService creates.
	 */
	static void startForegroundNow( Service service )
	{
		service.startForeground( R.id.audio_cache_save_notification, new NotificationCompat.Builder( service, "audio_cache" )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.build() );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForegroundNow( this );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		final String name = intent.getStringExtra( "com.ralrera.rashed.extra.FILENAME" );
		String result = "SAVED";
		try
		{
			AudioCacheService.getCache( name ).write( this, name );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( "com.ralrera.rashed.AudioCacheSaver.broadcast." + result )
				.addCategory( Intent.CATEGORY_DEFAULT )
				.putExtra( "com.ralrera.rashed.extra.FILENAME", name ) );
	}
}
