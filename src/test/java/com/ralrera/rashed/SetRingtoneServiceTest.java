package com.ralrera.rashed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith( RobolectricTestRunner.class )
public class SetRingtoneServiceTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private Intent broadcast;

	private void setSound( String asset, int type )
	{
		IntentFilter filter = new IntentFilter( SetRingtoneService.RINGTONE_SET );
		filter.addAction( SetRingtoneService.ERROR );
		LocalBroadcastManager.getInstance( context ).registerReceiver( new BroadcastReceiver()
		{
			public void onReceive( Context c, Intent intent )
			{
				broadcast = intent;
			}
		}, filter );
		// An asset item (AudioItem is the playlist-model issue's)
		Intent intent = new Intent( context, SetRingtoneService.class )
				.putExtra( SetRingtoneService.AUDIO_ITEM, new AudioItem( AudioItem.TrackType.ASSET, asset, "Track", null, null ) )
				.putExtra( SetRingtoneService.AUDIO_FOLDER, "audio" )
				.putExtra( SetRingtoneService.RINGTONE_TYPE, type );
		Robolectric.buildService( SetRingtoneService.class, intent ).create().get().onHandleIntent( intent );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void assetBecomesTheDefaultSoundOfEachType() throws Exception
	{
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		for ( int i = 0; i < types.length; i++ )
		{
			setSound( "track1.wav", types[i] );
			File copy = new File( Environment.getExternalStoragePublicDirectory( folders[i] ), "track1.wav" );
			assertEquals( SetRingtoneService.RINGTONE_SET, broadcast.getAction() );
			assertEquals( context.getAssets().openFd( "audio/track1.wav" ).getLength(), copy.length() );
			assertEquals( Uri.fromFile( copy ), RingtoneManager.getActualDefaultRingtoneUri( context, types[i] ) );
		}
	}

	@Test
	public void missingTrackGivesError()
	{
		setSound( "missing.wav", RingtoneManager.TYPE_ALARM );
		assertEquals( SetRingtoneService.ERROR, broadcast.getAction() );
		assertNotNull( broadcast.getStringExtra( SetRingtoneService.MESSAGE ) );
		assertNull( RingtoneManager.getActualDefaultRingtoneUri( context, RingtoneManager.TYPE_ALARM ) );
	}
}
