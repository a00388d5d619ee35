/*
 * Runs the Audioplayer_1608318203_29bc8481da launcher activity under Robolectric against a
 * LocalServer that, as the HTTP proxy, serves a one-episode podcast feed, and checks its list,
 * controls, menus and toasts. A ServiceHost supplies the AudioService and other services the
 * screen starts; settle is called after each action so started services and posted work finish
 * before the screen is read. rows, controls and the menu helpers read the views as laid out, while
 * the player and cache service are also checked directly. Restarts go through start again so
 * activity and controller point at the new instance.
 */
package com.ralrera.rashed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith( RobolectricTestRunner.class )
public class LauncherScreenTest
{
	private static final String INTRO = "http://media.example.com/intro.mp3";
	private LocalServer server;
	private ServiceHost host;
	private ActivityController<Audioplayer_1608318203_29bc8481da> controller;
	private Audioplayer_1608318203_29bc8481da activity;
	private AudioService player;

	/**
	 * One item with the given title, its enclosure at e.mp3.
	 */
	private static byte[] feed( String episode )
	{
		return ( "<rss version=\"2.0\"><channel><item><title>" + episode + "</title><enclosure url=\"http://media.example.com/e.mp3\"/></item></channel></rss>" ).getBytes();
	}

	@Before
	public void setUp() throws Exception
	{
		CacheSettings.enabled = true;
		// Every source reports 10 s, which the 0:10 totals and the 11 s track end rely on.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 10000, 0 ) );
		server = new LocalServer().asProxy().serve( "/podcast.xml", 200, "application/rss+xml", feed( "Episode 1" ) );
		host = new ServiceHost();
		start();
		// Looked up once after the first start and used by every test, across restarts too.
		player = host.service( AudioService.class.getName() );
	}

	@After
	public void tearDown()
	{
		// A screen left running goes on animating into the next test class's clock
		controller.pause().stop().destroy();
		server.close();
		// The cache map outlives the test in the service's static registry, as in a process.
		AudioCacheService.registerCache( "audio_cache.dat", null );
	}

	private void start()
	{
		// setup takes the activity through create, start and resume so its views exist and show.
		controller = Robolectric.buildActivity( Audioplayer_1608318203_29bc8481da.class ).setup();
		activity = controller.get();
		host.settle();
	}

	private void restart()
	{
		controller.pause().stop().destroy();
		host.settle();
		start();
	}

	/** The list's rows as the screen lays them out, the current one marked with a star. */
	private String rows()
	{
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at 480 by 1600 makes the RecyclerView bind its rows; without it
		// the list has no children.
		root.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1600, View.MeasureSpec.EXACTLY ) );
		root.layout( 0, 0, 480, 1600 );
		RecyclerView list = activity.findViewById( R.id.recycler );
		StringBuilder rows = new StringBuilder();
		for ( int i = 0; i < list.getChildCount(); i++ )
		{
			TextView title = list.getChildAt( i ).findViewById( R.id.row_title );
			// The current row is bold, so its title gets "*" before the separator.
			rows.append( title.getText() ).append( title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD ? "*|" : "|" );
		}
		return rows.toString();
	}

	/** The track title, the times, and which of play and pause shows. */
	private String controls()
	{
		// E.g. "Track two 0:02/0:10 pause" while playing, ending in "play" when paused or stopped.
		return text( R.id.track_title ) + " " + text( R.id.time_current ) + "/" + text( R.id.time_total )
				+ ( activity.findViewById( R.id.pause ).getVisibility() == View.VISIBLE ? " pause" : "" )
				+ ( activity.findViewById( R.id.play ).getVisibility() == View.VISIBLE ? " play" : "" );
	}

	private String text( int id )
	{
		return ( ( TextView ) activity.findViewById( id ) ).getText().toString();
	}

	private void click( int id )
	{
		activity.findViewById( id ).performClick();
		host.settle();
	}

	private void menu( int id )
	{
		shadowOf( activity ).clickMenuItem( id );
		host.settle();
	}

	/** The row's long-press menu, as the screen builds it. */
	private Menu rowMenu( int position )
	{
		// Lays out first so the holder at position exists.
		rows();
		ContextMenuBuilder menu = new ContextMenuBuilder( activity );
		( ( RecyclerView ) activity.findViewById( R.id.recycler ) ).findViewHolderForAdapterPosition( position ).itemView.createContextMenu( menu );
		return menu;
	}

	/** The download, playback and cache actions that the row's menu offers. */
	private String actions( int position )
	{
		Menu menu = rowMenu( position );
		StringBuilder titles = new StringBuilder();
		// Group ids above 10 are the track actions; in these tests 11 downloads and plays, 12
		// downloads, 13 cancels a download, 14 plays, 16 pauses, 17 stops, 18 rewinds and 19
		// removes a download.
		for ( int i = 0; i < menu.size(); i++ )
			if ( menu.getItem( i ).getGroupId() > 10 )
				titles.append( menu.getItem( i ).getTitle() ).append( '|' );
		return titles.toString();
	}

	/** Chooses the track's action from its row's menu. */
	private void choose( int group, int position )
	{
		Menu menu = rowMenu( position );
		for ( int i = 0; i < menu.size(); i++ )
			if ( menu.getItem( i ).getGroupId() == group )
			{
				// Hands the item straight to the activity; choose does not settle, so the caller
				// decides when posted work runs.
				activity.onContextItemSelected( menu.getItem( i ) );
				return;
			}
		fail( "row " + position + " offers no item of group " + group );
	}

	private void context( int group, int position )
	{
		choose( group, position );
		host.settle();
	}

	/**
	 * The shipped playlist expands with the feed's episode and is saved; the next start loads it and
	 * keeps the track the player moved on to meanwhile.
	 */
	@Test
	public void opensExpandsSavesThenLoadsOnTheNextStart()
	{
		// Four shipped tracks plus the feed's episode, saved after expanding; no row is current
		// yet.
		assertEquals( "Track one|Track two|Intro|Live stream|Episode 1|", rows() );
		assertEquals( PlaylistStatus.SAVED, Audioplayer_1608318203_29bc8481da_PlaylistManager.getStatus( activity ) );
		assertEquals( "No track 0:00/0:00 play", controls() );
		click( R.id.play );
		// The screen goes to the background before the track ends, so the player moves on by
		// itself.
		controller.pause().stop();
		host.settle();
		// Track one ends while the screen is away, and track two plays.
		shadowOf( Looper.getMainLooper() ).idleFor( 11, TimeUnit.SECONDS );
		// The feed is gone now, so only the saved playlist still has its episode.
		server.server.removeContext( "/podcast.xml" );
		// Destroying and starting afresh makes the screen load its playlist again.
		controller.destroy();
		start();
		assertEquals( PlaylistStatus.SAVED, Audioplayer_1608318203_29bc8481da_PlaylistManager.getStatus( activity ) );
		// With the feed gone, Episode 1 can only come from the saved file, and the star follows
		// the player's move to track two.
		assertEquals( "Track one|Track two*|Intro|Live stream|Episode 1|", rows() );
		assertEquals( "Track two", player.getNowPlayingText() );
	}

	@Test
	public void tapOnARowPlaysItAndTheSeekBarFollowsAndSeeks()
	{
		rows();
		( ( RecyclerView ) activity.findViewById( R.id.recycler ) ).getChildAt( 1 ).performClick();
		host.settle();
		assertEquals( "Track one|Track two*|Intro|Live stream|Episode 1|", rows() );
		// Tapping row 1 plays Track two from 0:00 of 0:10, pause now shown.
		assertEquals( "Track two 0:00/0:10 pause", controls() );
		shadowOf( Looper.getMainLooper() ).idleFor( 2, TimeUnit.SECONDS );
		SeekBar seekBar = activity.findViewById( R.id.seekbar );
		// Two seconds of looper time move the time text and the seek bar, whose progress is in
		// milliseconds: 2000 / 1000 = 2.
		assertEquals( "Track two 0:02/0:10 pause 2", controls() + " " + seekBar.getProgress() / 1000 );
		long now = SystemClock.uptimeMillis();
		// A tap at mid-bar asks for half the track: 10000 / 2 = 5000 ms, shown as 0:05.
		float x = seekBar.getWidth() / 2f, y = seekBar.getHeight() / 2f;
		seekBar.onTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_DOWN, x, y, 0 ) );
		seekBar.onTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_UP, x, y, 0 ) );
		host.settle();
		assertEquals( "5000 0:05", player.getCurrentPosition() + " " + text( R.id.time_current ) );
	}

	@Test
	public void playPausePreviousNextAndStop()
	{
		click( R.id.play );
		assertEquals( "Track one 0:00/0:10 pause", controls() );
		click( R.id.pause );
		assertTrue( player.isPaused() );
		assertEquals( "Track one 0:00/0:10 play", controls() );
		click( R.id.play );
		click( R.id.next );
		assertEquals( "Track two 0:00/0:10 pause", controls() );
		click( R.id.prev );
		assertEquals( "Track one 0:00/0:10 pause", controls() );
		// Stop sits in the options menu; afterwards the title is empty while the total stays 0:10.
		menu( R.id.stop );
		assertTrue( player.isStopped() );
		assertEquals( " 0:00/0:10 play", controls() );
	}

	@Test
	public void shuffleAndRepeatCycleSetAndLastAcrossStarts()
	{
		ImageView shuffle = activity.findViewById( R.id.indicator_shuffle );
		// The filter while shuffle is off, compared against after each change.
		ColorFilter off = shuffle.getColorFilter();
		click( R.id.indicator_shuffle );
		assertEquals( "Shuffle is on", ShadowToast.getTextOfLatestToast() );
		assertNotEquals( off, shuffle.getColorFilter() );
		// From the starting mode, the first click repeats one track and the second all tracks.
		click( R.id.indicator_repeat );
		assertEquals( "Repeating the current track", ShadowToast.getTextOfLatestToast() );
		click( R.id.indicator_repeat );
		assertEquals( "Repeating all tracks", ShadowToast.getTextOfLatestToast() );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode() );
		// Shuffle off brings back the first filter.
		menu( R.id.shuffle_mode_off );
		menu( R.id.repeat_mode_single );
		assertEquals( off, shuffle.getColorFilter() );
		// After a restart the player, the repeat icon and the checked menu items all keep
		// sequential order and one-track repeat.
		restart();
		assertEquals( "SEQUENTIAL ONE_TRACK", player.getShuffleMode() + " " + player.getRepeatMode() );
		ImageView repeat = activity.findViewById( R.id.indicator_repeat );
		assertEquals( R.drawable.ic_repeat_one_black_24dp, shadowOf( repeat.getDrawable() ).getCreatedFromResId() );
		Menu options = shadowOf( activity ).getOptionsMenu();
		// Prepared by hand so the check marks reflect the current modes.
		activity.onPrepareOptionsMenu( options );
		assertTrue( options.findItem( R.id.repeat_mode_single ).isChecked() && options.findItem( R.id.shuffle_mode_off ).isChecked() );
	}

	@Test
	public void shareTellsThePlayingTrackOrTheAppName()
	{
		// With nothing playing the share text names the app.
		menu( R.id.share );
		Intent send = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND + " Listening to Rashed", send.getAction() + " " + send.getStringExtra( Intent.EXTRA_TEXT ) );
		click( R.id.play );
		click( R.id.next );
		menu( R.id.share );
		assertEquals( "Listening to Track two", shadowOf( activity ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void refreshExpandsAgainWithProgressAndReplacesTheList()
	{
		// The feed now holds Episode 2 instead.
		server.server.removeContext( "/podcast.xml" );
		server.serve( "/podcast.xml", 200, "application/rss+xml", feed( "Episode 2" ) );
		Menu options = shadowOf( activity ).getOptionsMenu();
		shadowOf( activity ).clickMenuItem( R.id.refresh );
		// While refreshing the item shows an action view; it is gone once the host has settled.
		assertNotNull( options.findItem( R.id.refresh ).getActionView() );
		host.settle();
		assertNull( options.findItem( R.id.refresh ).getActionView() );
		assertEquals( "Track one|Track two|Intro|Live stream|Episode 2|", rows() );
	}

	/** Download, remove, download and play, pause, play, rewind, stop, play, then download and cancel. */
	@Test
	public void cacheActionsOfTheContextGroups() throws Exception
	{
		AudioCacheService cache = host.service( AudioCacheService.class.getName() );
		// A 3000-byte body, so Intro's download finishes at once.
		server.serve( "/intro.mp3", 200, "audio/mpeg", new byte[ 3000 ] );
		// Row 2, Intro, offers the download actions; row 3 offers only Play.
		assertEquals( "Download and play|Download|Play|", actions( 2 ) );
		assertEquals( "Play|", actions( 3 ) );
		// Group 12 downloads Intro into the cache file.
		context( 12, 2 );
		File file = new File( cache.getFilePath( INTRO ) );
		assertTrue( cache.isCached( INTRO ) && file.exists() );
		assertEquals( "Remove download|Play|", actions( 2 ) );
		// 19 removes both the cache entry and its file; 11 then downloads again and starts
		// playing.
		context( 19, 2 );
		assertFalse( cache.isCached( INTRO ) || file.exists() );
		context( 11, 2 );
		assertTrue( file.exists() );
		assertEquals( "Intro 0:00/0:10 pause", controls() );
		// While Intro plays its row offers Pause, Stop and Rewind; another row offers only Play.
		assertEquals( "Remove download|Pause|Stop|Rewind|", actions( 2 ) );
		assertEquals( "Play|", actions( 0 ) );
		// 16 pauses, 14 plays on, 18 rewinds to 0:00 and 17 stops; 14 on row 0 then plays Track
		// one.
		context( 16, 2 );
		assertTrue( player.isPaused() );
		context( 14, 2 );
		shadowOf( Looper.getMainLooper() ).idleFor( 2, TimeUnit.SECONDS );
		assertEquals( "Intro 0:02/0:10 pause", controls() );
		context( 18, 2 );
		assertEquals( "Intro 0:00/0:10 pause", controls() );
		context( 17, 2 );
		assertTrue( player.isStopped() );
		context( 14, 0 );
		assertEquals( "Track one 0:00/0:10 pause", controls() );

		// The episode's download runs on the downloader's worker, as on a device, until it is cancelled.
		CountDownLatch sent = new CountDownLatch( 1 ), cancelled = new CountDownLatch( 1 );
		// Announces 3000 bytes, sends 100, then waits for the cancel before sending the other
		// 2900.
		server.handle( "/e.mp3", exchange -> {
			exchange.sendResponseHeaders( 200, 3000 );
			OutputStream out = exchange.getResponseBody();
			out.write( new byte[ 100 ] );
			out.flush();
			sent.countDown();
			try
			{
				cancelled.await( 10, TimeUnit.SECONDS );
			}
			catch ( InterruptedException e )
			{
			}
			out.write( new byte[ 2900 ] );
			out.close();
		} );
		// No settle here: the download intent is taken from the host's started services and run on
		// a worker thread, which blocks on the server.
		choose( 12, 4 );
		FileDownloader downloader = host.service( FileDownloader.class.getName() );
		Intent download = shadowOf( host.app ).getNextStartedService();
		Thread worker = new Thread( () -> downloader.onHandleIntent( download ) );
		worker.start();
		assertTrue( sent.await( 10, TimeUnit.SECONDS ) );
		// Group 13 on the same row cancels; its intent goes to the downloader's onStartCommand
		// while the worker is still receiving.
		choose( 13, 4 );
		downloader.onStartCommand( shadowOf( host.app ).getNextStartedService(), 0, 1 );
		// Only now does the server finish, and the worker is joined before the host settles.
		cancelled.countDown();
		worker.join( 10000 );
		host.settle();
		String episode = "http://media.example.com/e.mp3";
		// The cache marks the item CANCELLED and keeps neither entry nor file.
		assertEquals( CacheItem.CacheState.CANCELLED, cache.getCacheItem( episode ).state );
		assertFalse( cache.isCached( episode ) || new File( cache.getFilePath( episode ) ).exists() );
	}
}
