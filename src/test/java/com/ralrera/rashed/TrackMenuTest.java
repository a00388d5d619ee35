/*
 * Drives the launcher screen's track context menu under Robolectric. Each test long-presses a
 * playlist row through pick. It answers any dialog through click. It then checks the outcome
 * through the default sound settings, the copied file's length, toasts, started intents, or the
 * RINGTONE_SET and ERROR broadcasts that the receiver records in events. Each test calls grant
 * before a pick to set the write-settings app op and the storage permission, because these decide
 * whether the menu action asks for a grant, requests the permission, or goes ahead.
 */
package com.ralrera.rashed;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The launcher screen's track menu, as a long press on a row opens it. */
@RunWith( RobolectricTestRunner.class )
public class TrackMenuTest
{
	/**
	 * The same array goes to grant and to onRequestPermissionsResult, so the answered request
	 * names the permission the screen asked for.
	 */
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Both the broadcast receiver and the status page handler fill this list. An empty list
	 * therefore shows that no broadcast was sent and no status page was requested.
	 */
	private final List<String> events = new ArrayList<>();
	private LocalServer server;
	private ServiceHost host;
	/**
	 * Kept so tearDown can pause, stop and destroy the screen, and so the rotation test can
	 * recreate it. The field act must be fetched again after a recreate.
	 */
	private ActivityController<Audioplayer_1608318203_29bc8481da> screen;
	private Audioplayer_1608318203_29bc8481da act;

	@Before
	public void setUp() throws Exception
	{
		// The remote hosts: the url track, the stream's status page (the feed is not found)
		server = statusPage().serve( "/intro.mp3", 200, "audio/mpeg", new byte[1000] );
		host = new ServiceHost();
		screen = Robolectric.buildActivity( Audioplayer_1608318203_29bc8481da.class ).setup();
		act = screen.get();
		host.settle();
		// Storage is mounted by default so the copies succeed. liveStreamNoStorageOrAFailedCopy
		// switches to MEDIA_REMOVED to reach the no-storage toast.
		ShadowEnvironment.setExternalStorageState( MEDIA_MOUNTED );
		IntentFilter filter = new IntentFilter( SetRingtoneService.RINGTONE_SET );
		filter.addAction( SetRingtoneService.ERROR );
		LocalBroadcastManager.getInstance( act ).registerReceiver( new BroadcastReceiver()
		{
			public void onReceive( Context context, Intent intent )
			{
				// Cuts the action's fixed prefix so entries read like RINGTONE_SET. When the
				// intent carries MESSAGE, " message" is added, giving for example "ERROR message".
				events.add( intent.getAction().substring( 38 ) + ( intent.hasExtra( SetRingtoneService.MESSAGE ) ? " message" : "" ) );
			}
		}, filter );
	}

	@After
	public void tearDown()
	{
		// A screen left running goes on animating into the next test class's clock
		screen.pause().stop().destroy();
		server.close();
	}

	/**
	 * Besides replying with the comma-separated status line, the handler adds "asked" to events so
	 * tests can tell whether the page was fetched.
	 */
	private LocalServer statusPage() throws Exception
	{
		return new LocalServer().asProxy().handle( "/7.html", exchange ->
		{
			events.add( "asked" );
			LocalServer.reply( exchange, 200, "text/html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>".getBytes() );
		} );
	}

	/** A long press on the row, then its menu item of the group. */
	private void pick( int row, int group )
	{
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
		// is scrolled to and laid out first.
		act.recyclerView.scrollToPosition( row );
		host.settle();
		ContextMenuBuilder menu = new ContextMenuBuilder( act );
		act.recyclerView.findViewHolderForAdapterPosition( row ).itemView.createContextMenu( menu );
		// Every item in the group is selected. A group with no item selects nothing. Groups seen
		// here: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info.
		for ( int i = 0; i < menu.size(); i++ )
			if ( menu.getItem( i ).getGroupId() == group )
				act.onContextItemSelected( menu.getItem( i ) );
		host.settle();
	}

	private void grant( boolean settings, boolean storage )
	{
		// Write-settings access is an app op rather than a runtime permission, so refusal is
		// modelled as MODE_ERRORED on this app's uid.
		shadowOf( act.getSystemService( AppOpsManager.class ) ).setMode( AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), act.getPackageName(),
				settings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED );
		if ( storage )
			shadowOf( host.app ).grantPermissions( STORAGE );
		else
			shadowOf( host.app ).denyPermissions( STORAGE );
	}

	private void click( int button )
	{
		( ( AlertDialog ) ShadowDialog.getLatestDialog() ).getButton( button ).performClick();
		host.settle();
	}

	private void assertDefault( int type, String folder, String name, long length )
	{
		// The sound counts as set only if the default URI points at the copy in the public folder
		// and the copy has the source's full length.
		File copy = new File( getExternalStoragePublicDirectory( folder ), name );
		assertEquals( Uri.fromFile( copy ), getActualDefaultRingtoneUri( act, type ) );
		assertEquals( length, copy.length() );
	}

	@Test
	public void setAsRingtoneAfterTheSettingsGrantAndTheStoragePermission()
	{
		// Nothing is granted, so the pick shows a dialog. Its positive button opens
		// MANAGE_WRITE_SETTINGS with request code 50. Returning from there leads to a storage
		// request with code 1, and granting that lets the copy run.
		grant( false, false );
		pick( 0, 1 );
		click( BUTTON_POSITIVE );
		ShadowActivity.IntentForResult settings = shadowOf( act ).getNextStartedActivityForResult();
		assertEquals( "android.settings.action.MANAGE_WRITE_SETTINGS 50", settings.intent.getAction() + " " + settings.requestCode );
		grant( true, false );
		// The result comes back as RESULT_CANCELED, yet the test expects the storage request next,
		// so the grant set just before is what lets the flow go on.
		shadowOf( act ).receiveResult( settings.intent, Activity.RESULT_CANCELED, null );
		assertEquals( 1, shadowOf( act ).getLastRequestedPermission().requestCode );
		grant( true, true );
		act.onRequestPermissionsResult( 1, STORAGE, new int[]{ PERMISSION_GRANTED } );
		host.settle();
		assertDefault( TYPE_RINGTONE, DIRECTORY_RINGTONES, "track1.wav", new File( "src/main/assets/audio/track1.wav" ).length() );
		// With both granted, at once: the url track (copied over HTTP) as the alarm sound, an asset as the notification sound
		pick( 2, 3 );
		assertDefault( TYPE_ALARM, DIRECTORY_ALARMS, "intro.mp3", 1000 );
		pick( 1, 2 );
		assertDefault( TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "track2.wav", new File( "src/main/assets/audio/track2.wav" ).length() );
		// One RINGTONE_SET per sound, none with a message.
		assertEquals( asList( "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET" ), events );
	}

	@Test
	public void refusedCancelledOrDeniedDoesNothing()
	{
		grant( false, false );
		pick( 0, 2 );
		click( BUTTON_NEGATIVE );
		pick( 0, 3 );
		// Cancelling the dialog, not pressing a button, must also start nothing.
		ShadowDialog.getLatestDialog().cancel();
		host.settle();
		assertNull( shadowOf( act ).getNextStartedActivityForResult() );
		grant( true, false );
		pick( 0, 2 );
		// The notification pick's request is answered with code 2 and a denial, which must leave
		// the notification sound unset.
		act.onRequestPermissionsResult( 2, STORAGE, new int[]{ PERMISSION_DENIED } );
		host.settle();
		assertEquals( asList(), events );
		assertNull( getActualDefaultRingtoneUri( act, TYPE_NOTIFICATION ) );
	}

	@Test
	public void liveStreamNoStorageOrAFailedCopy()
	{
		grant( true, true );
		// Row 3 is the live stream, which has no file to copy.
		pick( 3, 2 );
		assertEquals( "A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast() );
		// With the proxy stopped, copying the url track fails, so the test expects one ERROR
		// broadcast carrying a message.
		server.server.stop( 0 );
		pick( 2, 2 );
		assertEquals( asList( "ERROR message" ), events );
		assertNull( getActualDefaultRingtoneUri( act, TYPE_NOTIFICATION ) );
		ShadowEnvironment.setExternalStorageState( MEDIA_REMOVED );
		pick( 0, 3 );
		assertEquals( "No external storage to save the alarm sound.", ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void shareSendsTheTrackLabel()
	{
		// The label's extras are set on the adapter's item directly. The expected text is
		// "Listening to", the title, the album, artist and composer in brackets, then the url.
		AudioItem item = ( ( PlaylistAdapter ) act.recyclerView.getAdapter() ).getItem( 2 );
		item.album = "Album";
		item.artist = "Band";
		item.composer = "Writer";
		pick( 2, 4 );
		Intent send = shadowOf( act ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		assertEquals( "Listening to Intro (Album, Band, Writer) http://media.example.com/intro.mp3", send.getStringExtra( Intent.EXTRA_TEXT ) );
	}

	/**
	 * The progress dialog, then the info dialog: the texts of the sections it shows. (Robolectric's
	 * removeDialog leaves the progress dialog showing, and its showDialog prepares a dialog only
	 * once, so each test asks once.)
	 */
	private List<String> info( int row )
	{
		pick( row, 6 );
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The info dialog is shown last and the progress dialog just before it.
		assertTrue( shown.get( shown.size() - 2 ) instanceof ProgressDialog );
		Dialog dialog = shown.get( shown.size() - 1 );
		assertTrue( dialog.isShowing() );
		List<String> texts = new ArrayList<>();
		// Only visible sections count, so sections the track lacks drop out of the list.
		for ( int id : new int[]{ R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text } )
		{
			TextView view = dialog.findViewById( id );
			if ( view.getVisibility() == View.VISIBLE )
				texts.add( view.getText().toString() );
		}
		return texts;
	}

	@Test
	public void trackInfoOfAnAsset()
	{
		assertEquals( asList( "Track one", "A short tone" ), info( 0 ) );
	}

	@Test
	public void rotationWhileAnAssetsInfoIsGathered()
	{
		List<Runnable> waiting = new ArrayList<>();
		// The info task's work is held back so the screen can be recreated while it is still
		// pending.
		ShadowPausedAsyncTask.overrideExecutor( waiting::add );
		pick( 0, 6 );
		screen.recreate();
		act = screen.get();
		// The platform restores the progress dialog (3) on the new screen while its playlist still loads
		act.showDialog( 3 );
		// The direct executor is restored before the held work runs, so any task that work starts
		// also runs at once.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		waiting.forEach( Runnable::run );
		host.settle();
		TextView title = ShadowDialog.getLatestDialog().findViewById( R.id.title_text );
		assertEquals( "Track one", title.getText().toString() );
	}

	@Test
	public void trackInfoOfALiveStream()
	{
		assertEquals( asList( "Live stream\n\nArtist - Song", "Stream online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				"A live radio stream" ), info( 3 ) );
	}

	@Test
	public void streamWhoseServerDoesNotAnswerShowsTheTitleAloneAndIsNotAskedAgain() throws Exception
	{
		// With the status server down, only the title and description show.
		server.server.stop( 0 );
		assertEquals( asList( "Live stream", "A live radio stream" ), info( 3 ) );
		// A fresh status page is served for the second pick, yet events stays empty, so the page
		// is not requested again.
		try ( LocalServer again = statusPage() )
		{
			pick( 3, 6 );
		}
		assertEquals( asList(), events );
	}
}
