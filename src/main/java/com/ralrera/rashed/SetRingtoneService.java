package com.ralrera.rashed;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public external folder for its kind of sound and makes it the default
 * ringtone, notification or alarm sound. It broadcasts RINGTONE_SET, or ERROR with a MESSAGE when
 * any step fails.
 */
public class SetRingtoneService extends IntentService
{
	static final String AUDIO_ITEM = "com.ralrera.rashed.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.ralrera.rashed.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.ralrera.rashed.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.ralrera.rashed.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.ralrera.rashed.SetRingtoneService.ERROR";
	static final String MESSAGE = "com.ralrera.rashed.SetRingtoneService.MESSAGE";

	public SetRingtoneService()
	{
		super( SetRingtoneService.class.getSimpleName() );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		AudioItem item = intent.getParcelableExtra( AUDIO_ITEM );
		String folder = intent.getStringExtra( AUDIO_FOLDER );
		int type = intent.getIntExtra( RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE );
		Intent result;
		try
		{
			String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory( dirName );
			dir.mkdirs();
			File file = new File( dir, Uri.parse( item.uri ).getLastPathSegment() );

			// An asset is read from folder/uri (the root when the folder is empty), a url item over HTTP
			InputStream in;
			if ( item.isAsset() )
				in = getAssets().open( folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri );
			else
				in = new URL( item.uri ).openStream();
			OutputStream out = new FileOutputStream( file );
			try
			{
				byte[] buffer = new byte[8192];
				for ( int n; ( n = in.read( buffer ) ) > 0; )
					out.write( buffer, 0, n );
			}
			finally
			{
				in.close();
				out.close();
			}

			RingtoneManager.setActualDefaultRingtoneUri( this, type, Uri.fromFile( file ) );
			result = new Intent( RINGTONE_SET );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			result = new Intent( ERROR ).putExtra( MESSAGE, e.toString() );
		}
		LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
	}
}
