/*
 * Drives AudioService through its start-command intents and checks the local broadcasts it sends,
 * recorded as short strings, while it plays the playlist from PlaylistTest.shipped. setUp
 * registers the receiver before building the service so no broadcast is missed, then binds and
 * hands over the playlist. Each test acts through send, which runs onStartCommand and drains the
 * main looper so broadcasts reach events before assertEvents compares and clears them. Every
 * shadow media source reports a 10 s track, which the end-of-track tests rely on.
 */
package com.ralrera.rashed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith( RobolectricTestRunner.class )
public class AudioServiceTest
{
	private static final String R_ = "com.ralrera.rashed.";
	private final ArrayList<String> events = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist = PlaylistTest.shipped( "p" );

	@Before
	public void setUp()
	{
		// Every source, the asset descriptors and the URLs, is a 10 s track
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 10000, 0 ) );
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for ( String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" } )
			filter.addAction( R_ + "broadcast." + action );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( context ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context c, Intent i )
			{
				// Missing string extras concatenate as "null" and are stripped below, and a
				// missing seek position reads -1, so a state broadcast becomes "Playing-1" while a
				// seek to 4000 becomes "4000".
				String extras = "" + i.getStringExtra( R_ + "extra.STATE" ) + i.getStringExtra( R_ + "extra.NOW_PLAYING_TEXT" )
						+ i.getStringExtra( R_ + "extra.ERROR_MESSAGE" ) + i.getIntExtra( R_ + "extra.SEEK_POSITION", -1 );
				// The 29 characters dropped are R_ (19) plus "broadcast." (10), leaving the bare
				// action such as STATE_CHANGED.
				events.add( i.getAction().substring( 29 ) + " " + extras.replace( "null", "" ) );
			}
		}, filter );
		Intent start = new Intent( R_ + "audio.action.START", null, context, AudioService.class ).putExtra( R_ + "extra.PLAYER_TYPE", 0 );
		service = Robolectric.buildService( AudioService.class, start ).create().get();
		// Binding must hand back the very instance that was built, through the binder's reference
		// field.
		assertSame( service, ( ( ServiceBinder ) service.onBind( start ) ).reference.get() );
		service.setPlaylist( playlist );
	}

	/**
	 * -2 sends no track index extra at all; -1 is still sent, as the resume after a pause does.
	 */
	private void send( String action, int trackIndex )
	{
		Intent intent = new Intent( action, null, service, AudioService.class );
		if ( trackIndex != -2 )
			intent.putExtra( R_ + "extra.TRACK_INDEX", trackIndex );
		service.onStartCommand( intent, 0, 1 );
		// Local broadcasts are delivered only when the main looper runs.
		ShadowLooper.idleMainLooper();
	}

	private void assertEvents( String... expected )
	{
		// The whole joined sequence is compared, so order and count both matter; clearing keeps
		// each check to newer events.
		assertEquals( String.join( ", ", expected ), String.join( ", ", events ) );
		events.clear();
	}

	@Test
	public void playPauseResumeSeekNextAndPrevious()
	{
		assertEquals( "No track", service.getNowPlayingText() );
		send( service.getPlayAction(), 0 );
		// Starting a track announces its text, then the track change, then Preparing and Playing
		// once the shadow player has prepared.
		assertEvents( "NOW_PLAYING_TEXT_CHANGED Track one-1", "TRACK_CHANGED -1", "STATE_CHANGED Preparing-1", "STATE_CHANGED Playing-1" );
		assertEquals( "Track one", service.getNowPlayingText() );
		assertEquals( 10000, service.getDuration() );
		assertFalse( service.isStreaming() );

		send( service.getPauseAction(), -2 );
		assertTrue( service.isPaused() );
		// Play with index -1 resumes the paused track: only Paused then Playing follow, with no
		// new track text.
		send( service.getPlayAction(), -1 );
		assertEvents( "STATE_CHANGED Paused-1", "STATE_CHANGED Playing-1" );
		// seekTo is called directly, so the looper is drained by hand to deliver the position
		// broadcast.
		service.seekTo( 4000 );
		ShadowLooper.idleMainLooper();
		assertEvents( "POSITION_CHANGED 4000" );
		assertEquals( 4000, service.getCurrentPosition() );

		send( service.getNextAction(), -2 );
		assertEquals( "Track two", service.getNowPlayingText() );
		assertTrue( service.isPlaying() );
		send( service.getPreviousAction(), -2 );
		send( service.getStopAction(), -2 );
		// Next and previous each replay the four-event start sequence; stop adds one Stopped
		// state.
		assertEvents( "NOW_PLAYING_TEXT_CHANGED Track two-1", "TRACK_CHANGED -1", "STATE_CHANGED Preparing-1", "STATE_CHANGED Playing-1",
				"NOW_PLAYING_TEXT_CHANGED Track one-1", "TRACK_CHANGED -1", "STATE_CHANGED Preparing-1", "STATE_CHANGED Playing-1",
				"STATE_CHANGED Stopped-1" );
		assertEquals( -1, service.getDuration() );
	}

	/**
	 * Lets 11 s of looper time pass, one second past the 10 s track, so it ends and the repeat
	 * mode picks the next index.
	 */
	private void playToTheEnd( Playlist.RepeatMode mode, int index, int next, boolean playing )
	{
		service.setRepeatMode( mode );
		send( service.getPlayAction(), index );
		ShadowLooper.idleMainLooper( 11, TimeUnit.SECONDS );
		assertEquals( next, playlist.getCurrentIndex() );
		assertEquals( playing, service.isPlaying() );
	}

	@Test
	public void trackEndFollowsTheRepeatMode()
	{
		// OFF moves from 1 to 2, a URL track, so the player now streams.
		playToTheEnd( Playlist.RepeatMode.OFF, 1, 2, true );
		assertTrue( service.isStreaming() );
		// From index 4, OFF ends at -1 with nothing playing; ONE_TRACK stays on 4 and ALL_TRACKS
		// wraps to 0.
		playToTheEnd( Playlist.RepeatMode.OFF, 4, -1, false );
		assertEquals( "No track", service.getNowPlayingText() );
		playToTheEnd( Playlist.RepeatMode.ONE_TRACK, 4, 4, true );
		playToTheEnd( Playlist.RepeatMode.ALL_TRACKS, 4, 0, true );
	}

	@Test
	public void aSourceThatFailsEndsInStopped()
	{
		// The shadow player throws for the URL of the track at index 2, so preparing it fails.
		ShadowMediaPlayer.addException( DataSource.toDataSource( "http://media.example.com/intro.mp3" ), new IOException( "refused" ) );
		send( service.getPlayAction(), 2 );
		// No Preparing or Playing follows the track change; an ERROR naming the track comes
		// instead.
		assertEvents( "NOW_PLAYING_TEXT_CHANGED Intro-1", "TRACK_CHANGED -1", "ERROR Unable to play Intro-1" );
		assertTrue( service.isStopped() );
	}

	@Test
	public void playForAPlaylistItDoesNotHoldSendsTheLoadIntent()
	{
		Intent load = new Intent( "load", null, service, AudioService.class );
		Intent play = new Intent( R_ + "audio.action.PLAY", null, service, AudioService.class )
				.putExtra( R_ + "extra.TRACK_INDEX", 1 )
				.putExtra( R_ + "extra.PLAYLIST_ID", "q" )
				.putExtra( R_ + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( service, 1, load, PendingIntent.FLAG_IMMUTABLE ) );
		service.onStartCommand( play, 0, 1 );
		// For a playlist id it does not hold, the service fires the load intent and keeps its
		// current playlist meanwhile.
		assertEquals( "load", shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService().getAction() );
		assertSame( playlist, service.getPlaylist() );

		// The loaded playlist with another id is passed over; the expanded one with id "q" is
		// taken and its track 1 starts.
		AudioService.onPlaylistLoaded( PlaylistTest.shipped( "other" ) );
		AudioService.onPlaylistExpanded( PlaylistTest.shipped( "q" ) );
		ShadowLooper.idleMainLooper();
		assertEquals( "q", service.getPlaylist().id );
		assertEquals( "Track two", service.getNowPlayingText() );
		assertTrue( service.isPlaying() );
	}
}
