/*
 * Tests the two playlist manager services by calling onHandleIntent directly with EXPAND, SAVE,
 * LOAD and CANCEL intents and collecting their local broadcasts, each reduced to its last action
 * segment plus any status extra. Expansion fetches the feed through a LocalServer set as the HTTP
 * proxy and appends one item per feed entry that has an enclosure; save and load go through a JSON
 * file in the app's files. The playlist each manager holds is static, set before a call and read
 * after it, and a waiting AudioService shows an expanded playlist reaching the player. Broadcasts
 * arrive only once the main looper is drained.
 */
package com.ralrera.rashed;

import static org.junit.Assert.*;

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

import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest
{
	// The names the launcher screen sends and listens for
	private static final String PM = "com.ralrera.rashed.Audioplayer_1608318203_29bc8481da.PlaylistManager.";
	private static final String EXTRA = "com.ralrera.rashed.PlaylistManager.extra.";
	private static final String FILE = "Audioplayer_1608318203_29bc8481da_playlist.json";
	/**
	 * Three items; the middle one has no enclosure and is left out by expansion.
	 */
	private static final byte[] FEED = ( "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://media.example.com/e1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>No audio</title></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://media.example.com/e2.mp3\"/></item></channel></rss>" ).getBytes();

	private final Context context = RuntimeEnvironment.getApplication();
	private final ArrayList<String> events = new ArrayList<String>();
	private Audioplayer_1608318203_29bc8481da_PlaylistManager manager;

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter();
		// Both managers' broadcast names share one filter, so the second manager's test is
		// recorded by the same receiver.
		for ( String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" } )
		{
			filter.addAction( PM + "broadcast." + b );
			filter.addAction( Audioplayer_1610728660_521e303707_PlaylistManager.BROADCAST_PREFIX + b );
		}
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( context ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context c, Intent i )
			{
				String status = i.getStringExtra( EXTRA + "STATUS" );
				// E.g. PLAYLIST_NOT_LOADED with status STALE is recorded as "PLAYLIST_NOT_LOADED
				// STALE".
				events.add( i.getAction().substring( i.getAction().lastIndexOf( '.' ) + 1 ) + ( status != null ? " " + status : "" ) );
			}
		}, filter );
		manager = Robolectric.buildService( Audioplayer_1608318203_29bc8481da_PlaylistManager.class ).create().get();
	}

	/** The empty playlist the screen hands over before an expand. */
	private static Playlist base()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( RuntimeEnvironment.getApplication() );
		// The id is what the waiting player asks for; creator and version are set so later checks
		// see them survive expand, save and load.
		expander.playlistId = "Audioplayer_1608318203_29bc8481da/playlist_0";
		Playlist base = expander.build();
		base.creator = "me";
		base.version = 3;
		return base;
	}

	/** A player asked to play the fifth track of a playlist it waits for. */
	private static AudioService awaiting( Playlist playlist )
	{
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 10000, 0 ) );
		AudioService service = Robolectric.buildService( AudioService.class ).create().get();
		// Asks for index 4 of a playlist id the service does not hold, so playback waits for that
		// playlist.
		service.onStartCommand( new Intent( "com.ralrera.rashed.audio.action.PLAY" ).putExtra( "com.ralrera.rashed.extra.TRACK_INDEX", 4 )
				.putExtra( "com.ralrera.rashed.extra.PLAYLIST_ID", playlist.id ), 0, 1 );
		return service;
	}

	private void run( String action, String file, long maxAge )
	{
		// Every run carries the same shipped-track resource arrays and asks for a save after
		// expanding.
		Intent intent = new Intent( PM + "action." + action, null, context, Audioplayer_1608318203_29bc8481da_PlaylistManager.class );
		intent.putExtra( EXTRA + "FILENAME", file );
		intent.putExtra( EXTRA + "MAX_AGE_MILLISECS", maxAge );
		intent.putExtra( EXTRA + "FILES_RES_ID", R.array.Audioplayer_1608318203_29bc8481da_track_files );
		intent.putExtra( EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1608318203_29bc8481da_track_titles );
		intent.putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1608318203_29bc8481da_track_descriptions );
		intent.putExtra( EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1608318203_29bc8481da_track_types );
		intent.putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true );
		// Called directly, so the work is done on return; idling the looper then delivers the
		// broadcasts.
		manager.onHandleIntent( intent );
		ShadowLooper.idleMainLooper();
	}

	private void assertEvents( String expected )
	{
		assertEquals( expected, String.join( ", ", events ) );
		events.clear();
	}

	private static String titles( Playlist playlist )
	{
		StringBuilder titles = new StringBuilder();
		for ( int i = 0; i < playlist.size(); ++i )
			titles.append( playlist.getItem( i ).title ).append( i + 1 < playlist.size() ? "|" : "" );
		return titles.toString();
	}

	@Test
	public void expandFetchesTheFeedSavesAndLoadsBack() throws Exception
	{
		Audioplayer_1608318203_29bc8481da_PlaylistManager.setCurrentPlaylist( base() );
		AudioService player = awaiting( base() );
		try ( LocalServer server = new LocalServer().serve( "/podcast.xml", 200, "application/rss+xml", FEED ).asProxy() )
		{
			// The four shipped tracks are followed by the two episodes with enclosures; base's id
			// and creator are kept.
			run( "EXPAND", FILE, 0 );
		}
		assertEvents( "PLAYLIST_EXPANDED, PLAYLIST_SAVED" );
		Playlist expanded = Audioplayer_1608318203_29bc8481da_PlaylistManager.getCurrentPlaylist();
		assertEquals( "Track one|Track two|Intro|Live stream|Episode 1|Episode 2", titles( expanded ) );
		AudioItem episode = expanded.getItem( 4 );
		// The episode takes the enclosure URL as location and the item's description.
		assertEquals( "URL http://media.example.com/e1.mp3 First", episode.trackType + " " + episode.location + " " + episode.description );
		assertEquals( "Audioplayer_1608318203_29bc8481da/playlist_0 me", expanded.id + " " + expanded.creator );
		// The waiting player, asked for index 4, now plays Episode 1.
		assertEquals( "Episode 1", player.getNowPlayingText() );

		// Sets a current index and an artist so save and load are seen to carry both.
		expanded.setCurrentIndex( 4 );
		expanded.getItem( 0 ).artist = "A";
		run( "SAVE", FILE, 0 );
		run( "LOAD", FILE, 60000 );
		assertEvents( "PLAYLIST_SAVED, PLAYLIST_LOADED" );
		Playlist loaded = Audioplayer_1608318203_29bc8481da_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is a new object equal to the saved one, and a load within its max
		// age leaves status FRESH.
		assertTrue( loaded != expanded && loaded.isSameAs( expanded ) );
		assertEquals( "4 me audio audio/track1.wav A Intro", loaded.getCurrentIndex() + " " + loaded.creator + " " + loaded.folder + " "
				+ loaded.getItem( 0 ).location + " " + loaded.getItem( 0 ).artist + " " + loaded.getItem( 2 ).title );
		assertEquals( PlaylistStatus.FRESH, Audioplayer_1608318203_29bc8481da_PlaylistManager.getStatus( manager ) );

		// After 5 ms the file is older than a 1 ms maximum, so LOAD reports STALE; a missing file
		// gives NOT_FOUND and the unparsable "{" gives LOADING.
		Thread.sleep( 5 );
		run( "LOAD", FILE, 1 );
		run( "LOAD", "missing.json", 0 );
		try ( FileOutputStream out = context.openFileOutput( "bad.json", 0 ) )
		{
			out.write( "{".getBytes() );
		}
		run( "LOAD", "bad.json", 0 );
		assertEvents( "PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED LOADING" );
	}

	@Test
	public void aCancelDuringAnExpandEndsInError() throws Exception
	{
		Audioplayer_1608318203_29bc8481da_PlaylistManager.setCurrentPlaylist( base() );
		Intent cancel = new Intent( PM + "action.CANCEL", null, context, Audioplayer_1608318203_29bc8481da_PlaylistManager.class );
		try ( LocalServer server = new LocalServer().handle( "/podcast.xml", exchange -> {
			// The cancel reaches onStartCommand while the expand waits on the feed response, so
			// the run reports CANCELLED_EXPANDING and neither EXPANDED nor SAVED.
			manager.onStartCommand( cancel, 0, 2 );
			LocalServer.reply( exchange, 200, "application/rss+xml", FEED );
		} ).asProxy() )
		{
			run( "EXPAND", FILE, 0 );
		}
		assertEvents( "ERROR CANCELLED_EXPANDING" );
	}

	@Test
	public void anUnreachableFeedStillExpandsAndNoPlaylistIsNotSaved() throws Exception
	{
		Audioplayer_1608318203_29bc8481da_PlaylistManager.setCurrentPlaylist( base() );
		// The server has no handler for the feed, yet expansion still completes and saves, with
		// only the four shipped tracks.
		try ( LocalServer server = new LocalServer().asProxy() )
		{
			run( "EXPAND", FILE, 0 );
		}
		assertEquals( "Track one|Track two|Intro|Live stream", titles( Audioplayer_1608318203_29bc8481da_PlaylistManager.getCurrentPlaylist() ) );
		// With no current playlist, SAVE ends in ERROR_SAVING.
		Audioplayer_1608318203_29bc8481da_PlaylistManager.setCurrentPlaylist( null );
		run( "SAVE", FILE, 0 );
		assertEvents( "PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR ERROR_SAVING" );
	}

	@Test
	public void theSecondManagerRoundTripsThroughItsConstants() throws Exception
	{
		// Only the second manager's constants and createLoadIntent are used; the round trip must
		// work with them alone.
		Audioplayer_1610728660_521e303707_PlaylistManager pm = Robolectric.buildService( Audioplayer_1610728660_521e303707_PlaylistManager.class ).create().get();
		Audioplayer_1610728660_521e303707_PlaylistManager.setSharedPlaylist( base() );
		AudioService player = awaiting( base() );
		Intent expand = new Intent( Audioplayer_1610728660_521e303707_PlaylistManager.ACTION_EXPAND )
				.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1608318203_29bc8481da_track_files )
				.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1608318203_29bc8481da_track_titles )
				.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1608318203_29bc8481da_track_descriptions )
				.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1608318203_29bc8481da_track_types )
				.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_FILENAME, "p.json" )
				.putExtra( Audioplayer_1610728660_521e303707_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true );
		try ( LocalServer server = new LocalServer().serve( "/podcast.xml", 200, "application/rss+xml", FEED ).asProxy() )
		{
			// Expand and load run synchronously; one looper drain then delivers all three
			// broadcasts.
			pm.onHandleIntent( expand );
		}
		Playlist expanded = Audioplayer_1610728660_521e303707_PlaylistManager.getSharedPlaylist();
		pm.onHandleIntent( Audioplayer_1610728660_521e303707_PlaylistManager.createLoadIntent( context, "p.json" ) );
		Playlist loaded = Audioplayer_1610728660_521e303707_PlaylistManager.getSharedPlaylist();
		assertTrue( loaded != expanded && loaded.isSameAs( expanded ) );
		ShadowLooper.idleMainLooper();
		assertEvents( "PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED" );
		assertEquals( "Episode 1", player.getNowPlayingText() );
		// The player keeps the expanded object, not the later loaded copy.
		assertSame( expanded, player.getPlaylist() );
		// 6 = 4 shipped tracks + 2 episodes; version 3 from base survives.
		assertEquals( 6, loaded.size() );
		assertEquals( 3, loaded.version );
		assertEquals( PlaylistStatus.FRESH, Audioplayer_1610728660_521e303707_PlaylistManager.readStatus( pm ) );
	}
}
