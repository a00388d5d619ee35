/*
 * Robolectric tests for AudioCacheService. Each test starts with a fresh service from start(), a
 * local server that serves /song.mp3, and a log that records every cache broadcast as text.
 * Robolectric never runs started services itself, so runStarted calls each one's onHandleIntent on
 * the test thread. idle drains the main looper, which is where the local broadcasts reach the log.
 * Most assertions compare the log's exact order.
 */
package com.ralrera.rashed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
	private static final String URL = "http://media.example.com/song.mp3";
	private static final String X = "com.ralrera.rashed.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> log = new ArrayList<>();
	/**
	 * The array is 5000 bytes, all zero. Downloaded files are compared against it byte for byte.
	 */
	private final byte[] body = new byte[ 5000 ];
	private LocalServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		// This is a static flag and one test turns it off, so every test sets it back on.
		CacheSettings.enabled = true;
		// The manager is cleared before registering, so this test's receiver goes into a new
		// instance instead of one that still holds receivers from an earlier test.
		forgetReceivers();
		server = new LocalServer().asProxy().serve( "/song.mp3", 200, "audio/mpeg", body );
		final IntentFilter filter = new IntentFilter();
		for ( String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED CANCELLED".split( " " ) )
			filter.addAction( "com.ralrera.rashed.AudioCache.broadcast." + action );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				// An entry is the last dotted part of the action, followed by the STATUS and
				// ERROR_MESSAGE extras when present. For example, STATUS_CHANGE with STATUS
				// "QUEUED" is logged as "STATUS_CHANGE QUEUED".
				String entry = intent.getAction().substring( intent.getAction().lastIndexOf( '.' ) + 1 );
				for ( String extra : new String[] { "STATUS", "ERROR_MESSAGE" } )
					if ( intent.hasExtra( X + extra ) )
						entry += " " + intent.getStringExtra( X + extra );
				log.add( entry );
			}
		}, filter );
		service = start();
	}

	@After
	public void tearDown() throws Exception
	{
		server.close();
		forgetReceivers();
	}

	/** The support library's LocalBroadcastManager is a static that outlives each test's services. */
	private static void forgetReceivers() throws Exception
	{
		final Field instance = LocalBroadcastManager.class.getDeclaredField( "mInstance" );
		instance.setAccessible( true );
		// Setting the static to null makes the next getInstance build a new manager.
		instance.set( null, null );
	}

	private static AudioCacheService start()
	{
		final AudioCacheService created = Robolectric.buildService( AudioCacheService.class ).create().get();
		// The service is fetched through onBind, as a bound client would get it.
		return ( AudioCacheService ) ( ( ServiceBinder ) created.onBind( new Intent() ) ).reference.get();
	}

	private static void idle()
	{
		// LocalBroadcastManager delivers through the main looper, so the log only fills after this
		// runs.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Runs each service started so far, and those they start, as their workers would. */
	private void runStarted() throws Exception
	{
		// onHandleIntent is protected, so reflection opens it. invoke then dispatches to each
		// subclass's own override.
		final Method handle = IntentService.class.getDeclaredMethod( "onHandleIntent", Intent.class );
		handle.setAccessible( true );
		// Each pass builds the started class with its intent and runs it, then idles so its
		// broadcasts are logged before the next pass. Services started during a run join the
		// queue, and the loop ends when the queue is empty. Every started class must extend
		// IntentService.
		for ( Intent intent; ( intent = shadowOf( app ).getNextStartedService() ) != null; idle() )
			handle.invoke( Robolectric.buildService( Class.forName( intent.getComponent().getClassName() ).asSubclass( Service.class ), intent ).create().get(), intent );
	}

	/** Gives a FileDeleteTask time to end. */
	private static void waitFor( Callable<Boolean> done ) throws Exception
	{
		// The wait polls at most 500 times, 10 ms apart, which is about five seconds. On timeout
		// it returns quietly and leaves the failure to the assertion that follows.
		for ( int i = 0; i < 500 && !done.call(); i++ )
		{
			Thread.sleep( 10 );
			idle();
		}
	}

	@Test
	public void downloadsTrackThenFindsItInCache() throws Exception
	{
		final PendingIntent play = PendingIntent.getBroadcast( app, 0, new Intent( "play" ), PendingIntent.FLAG_IMMUTABLE );
		service.onStartCommand( new Intent( "com.ralrera.rashed.AudioCache.action.DOWNLOAD" ).putExtra( X + "FROM_URI", URL )
				.putExtra( X + "AUTOPLAY", true ).putExtra( X + "AUTOPLAY_INTENT", play ), 0, 1 );
		runStarted();
		assertEquals( Arrays.asList( "STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED" ), log );
		// The service must fire the pending intent passed as AUTOPLAY_INTENT once the download
		// ends.
		assertEquals( "play", shadowOf( app ).getBroadcastIntents().get( 0 ).getAction() );
		final String path = service.getFilePath( URL );
		assertArrayEquals( body, Files.readAllBytes( Paths.get( path ) ) );
		assertEquals( service.getCacheDirectory(), new File( path ).getParent() );
		assertEquals( path, service.getCachedFilePath( service.getCacheItem( URL ).savedPath ) );
		log.clear();
		// When the URL is already cached, the request is answered from the cache: READY and
		// ALREADY_IN_CACHE are broadcast and no service is started.
		assertTrue( service.startDownload( URL, false, false, null ) );
		idle();
		assertEquals( Arrays.asList( "STATUS_CHANGE READY", "ALREADY_IN_CACHE" ), log );
		assertNull( shadowOf( app ).getNextStartedService() );
		// Overwrite fetches it again over the cached file
		Files.write( Paths.get( path ), new byte[ 1 ] );
		assertTrue( service.startDownload( URL, true, false, null ) );
		runStarted();
		assertArrayEquals( body, Files.readAllBytes( Paths.get( path ) ) );
	}

	@Test
	public void cancelsRunningDownload() throws Exception
	{
		final CountDownLatch started = new CountDownLatch( 1 ), resume = new CountDownLatch( 1 );
		server.slow( "/slow.mp3", body, 100, started, resume );
		final String url = "http://media.example.com/slow.mp3";
		service.downloadFile( url );
		final Intent download = shadowOf( app ).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildService( FileDownloader.class, download ).create().get();
		// The downloader runs on its own thread so that the test thread can cancel while the
		// transfer is under way.
		final Thread worker = new Thread( () -> downloader.onHandleIntent( download ) );
		worker.start();
		assertTrue( started.await( 10, TimeUnit.SECONDS ) );
		service.cancelDownload( url );
		// The cancel request is handed to the running downloader instance itself, with startId 2,
		// rather than to a newly built one.
		downloader.onStartCommand( shadowOf( app ).getNextStartedService(), 0, 2 );
		resume.countDown();
		worker.join( 10000 );
		idle();
		assertTrue( log.toString(), log.contains( "STATUS_CHANGE CANCELLED" ) && !log.contains( "DOWNLOADED" ) );
		// No file may be left at the cache path after a cancel.
		assertFalse( new File( service.getFilePath( url ) ).exists() );
	}

	@Test
	public void deletesCachedTrackOrReportsFailure() throws Exception
	{
		service.downloadFile( URL );
		runStarted();
		log.clear();
		final Intent delete = new Intent( "com.ralrera.rashed.AudioCache.action.DELETE" ).putExtra( X + "FROM_URI", URL );
		service.onStartCommand( delete, 0, 1 );
		// The delete finishes off the main thread, so the test polls until a broadcast arrives.
		waitFor( () -> !log.isEmpty() );
		final String path = service.getFilePath( URL );
		assertEquals( Arrays.asList( "STATUS_CHANGE READY", "DELETED" ), log );
		assertFalse( new File( path ).exists() );
		// A folder with something in it stands where the file was, so it cannot be deleted.
		new File( path, "x" ).mkdirs();
		service.setItemSaved( URL, true );
		log.clear();
		service.onStartCommand( delete, 0, 2 );
		waitFor( () -> !log.isEmpty() );
		// The error text must be the formatted resource string containing the path.
		assertEquals( Arrays.asList( "ERROR " + app.getString( R.string.unable_to_delete_file, path ) ), log );
	}

	@Test
	public void newServiceLoadsWhatTheLastOneSaved() throws Exception
	{
		// Gathered before the first file is chosen
		service.setFileSize( URL, 5000 );
		service.selectFile( "saved.dat" );
		service.setItemSaved( URL, true );
		service.setPlaybackPosition( URL, 1234 );
		// SAVE_CACHE starts a worker, which runStarted then runs to write the file.
		service.onStartCommand( new Intent( "com.ralrera.rashed.AudioCache.action.SAVE_CACHE" ), 0, 1 );
		runStarted();
		assertTrue( log.toString(), log.contains( "SAVED" ) );
		service.onDestroy();
		// As after the app's process ended.
		AudioCacheService.registerCache( "saved.dat", null );
		// A new service that selects the same file must find the size, position and saved state
		// written by the last one.
		final AudioCacheService next = start();
		next.selectFile( "saved.dat" );
		runStarted();
		assertTrue( next.isCached( URL ) );
		assertEquals( 1234, next.getCacheItem( URL ).position );
		assertEquals( 5000, next.getCacheItem( URL ).fileSize );
	}

	@Test
	public void mergesOtherFileAndDeletesItOnce() throws Exception
	{
		final AudioCacheMap other = new AudioCacheMap( 8, null );
		other.setItemSaved( URL, true );
		other.write( app, "other.dat" );
		service.mergeAndDelete( "other.dat" );
		service.mergeAndDelete( "missing.dat" );
		runStarted();
		assertTrue( service.isCached( URL ) );
		waitFor( () -> !app.getFileStreamPath( "other.dat" ).exists() );
		assertFalse( app.getFileStreamPath( "other.dat" ).exists() );
		// A second request for either name starts no service, whether that file was merged or
		// never existed.
		service.mergeAndDelete( "other.dat" );
		service.mergeAndDelete( "missing.dat" );
		assertNull( shadowOf( app ).getNextStartedService() );
	}

	@Test
	public void downloadForPreviousFileCompletesThroughUpdater() throws Exception
	{
		service.selectFile( "first.dat" );
		service.downloadFile( URL );
		// The file is switched while the download is still queued, so the download completes for
		// first.dat.
		service.selectFile( "second.dat" );
		runStarted();
		assertTrue( log.toString(), log.contains( "DOWNLOADED" ) );
		assertFalse( service.isDownloaded( URL ) );
		// The download is recorded in first.dat on disk but not in the map now selected.
		assertTrue( AudioCacheMap.read( app, "first.dat" ).isCached( URL ) );
	}

	@Test
	public void cachingOffRefusesDownloadAndDelete() throws Exception
	{
		service.downloadFile( URL );
		runStarted();
		CacheSettings.enabled = false;
		// With caching off, both requests return false, start nothing and leave the cached file in
		// place.
		assertFalse( service.startDownload( "http://media.example.com/other.mp3", false, false, null ) );
		assertFalse( service.deleteCachedFile( URL ) );
		assertNull( shadowOf( app ).getNextStartedService() );
		assertTrue( new File( service.getFilePath( URL ) ).exists() );
		assertTrue( "download notification left up", shadowOf( service ).isForegroundStopped() );
	}
}
