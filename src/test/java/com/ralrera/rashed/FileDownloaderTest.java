/*
 * Checks FileDownloader by calling onHandleIntent directly for requests that a LocalServer, set as
 * the JVM's HTTP proxy, answers, and by reading the local broadcasts it sends. setUp builds the
 * server and a fixed 300000-byte body, registers the receiver for every downloader broadcast and
 * creates the service; tearDown closes the server, which also clears the proxy. actions() drains
 * the main looper before reading, so it is called before broadcasts is inspected or cleared.
 * Cancel tests pass the cancel intent through onStartCommand first and onHandleIntent after, as a
 * start queued behind a download reaches both.
 */
package com.ralrera.rashed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith( RobolectricTestRunner.class )
public class FileDownloaderTest
{
	private static final String URL = "http://media.example.com/track.mp3";
	private final List<Intent> broadcasts = new ArrayList<>();
	private final byte[] body = new byte[ 300000 ];
	/**
	 * Accept header of the latest request to /track.mp3, set by the server handler.
	 */
	private String accept;
	private LocalServer server;
	private FileDownloader downloader;
	private File folder;

	@Before
	public void setUp() throws Exception
	{
		// Seed 1 makes the body the same bytes on every run.
		new Random( 1 ).nextBytes( body );
		// Through the proxy the request for media.example.com arrives here with its full URL, and
		// the context for /track.mp3 answers it.
		server = new LocalServer().asProxy().handle( "/track.mp3", exchange -> {
			accept = exchange.getRequestHeaders().getFirst( "Accept" );
			LocalServer.reply( exchange, 200, "audio/mpeg", body );
		} );
		final Context context = RuntimeEnvironment.getApplication();
		folder = context.getFilesDir();
		final IntentFilter filter = new IntentFilter();
		for ( String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" } )
			filter.addAction( "com.ralrera.rashed.FileDownloader.broadcast." + action );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( context ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context c, Intent intent )
			{
				broadcasts.add( intent );
			}
		}, filter );
		downloader = Robolectric.buildService( FileDownloader.class ).create().get();
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private static Intent request( String url, String toPath )
	{
		// Timestamp 100 matches the one the cancel intents carry; the cache filename extra must
		// come back on DOWNLOADED.
		return new Intent().putExtra( FileDownloader.EXTRA_FROM_URI, url ).putExtra( FileDownloader.EXTRA_TO_PATH, toPath )
				.putExtra( FileDownloader.EXTRA_TIMESTAMP, 100L ).putExtra( "com.ralrera.rashed.extra.AUDIO_CACHE_FILENAME", "a.dat" );
	}

	/** The distinct broadcast actions in order of arrival, after delivering them. */
	private String actions()
	{
		shadowOf( Looper.getMainLooper() ).idle();
		final LinkedHashSet<String> actions = new LinkedHashSet<>();
		// The set keeps only the first arrival of each action, so many PROGRESS broadcasts read as
		// one word.
		for ( Intent intent : broadcasts )
			actions.add( intent.getAction().substring( intent.getAction().lastIndexOf( '.' ) + 1 ) );
		return String.join( " ", actions );
	}

	@Test
	public void downloadsWithProgress() throws Exception
	{
		final File file = new File( folder, "a.mp3" );
		downloader.onHandleIntent( request( URL, file.getPath() ).putExtra( FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*" ) );
		assertEquals( "DOWNLOADING PROGRESS DOWNLOADED", actions() );
		assertEquals( "audio/*", accept );
		// The broadcast before the last is the final progress report, which must equal the whole
		// body as both progress and total.
		final Intent progress = broadcasts.get( broadcasts.size() - 2 ), downloaded = broadcasts.get( broadcasts.size() - 1 );
		assertEquals( body.length, progress.getLongExtra( FileDownloader.EXTRA_PROGRESS_BYTES, 0 ) );
		assertEquals( body.length, progress.getLongExtra( FileDownloader.EXTRA_TOTAL_BYTES, 0 ) );
		assertEquals( file.getPath(), downloaded.getStringExtra( FileDownloader.EXTRA_TO_PATH ) );
		assertEquals( "a.dat", downloaded.getStringExtra( "com.ralrera.rashed.extra.AUDIO_CACHE_FILENAME" ) );
		assertArrayEquals( body, Files.readAllBytes( file.toPath() ) );
		// Exactly one file: nothing besides the target is left in the folder.
		assertEquals( 1, folder.list().length );
	}

	@Test
	public void folderTargetTakesUrlNameAndNoOverwriteKeepsFile() throws Exception
	{
		// A folder as target yields a file named after the URL's last segment, here track.mp3.
		downloader.onHandleIntent( request( URL, folder.getPath() ) );
		final File file = new File( folder, "track.mp3" );
		assertArrayEquals( body, Files.readAllBytes( file.toPath() ) );
		// Shrinks the file to one byte so that any rewrite by the second download would show.
		Files.write( file.toPath(), new byte[ 1 ] );
		// Drains and discards the first download's broadcasts.
		actions();
		broadcasts.clear();
		downloader.onHandleIntent( request( URL, folder.getPath() ).putExtra( FileDownloader.EXTRA_OVERWRITE, false ) );
		// With overwrite off the existing file is kept: no DOWNLOADING or PROGRESS, only
		// DOWNLOADED, and the length stays 1.
		assertEquals( "DOWNLOADED", actions() );
		assertEquals( 1, file.length() );
	}

	@Test
	public void htmlAnswer404AndMissingTargetEndInError()
	{
		// Both URLs send the 300000-byte body, one labelled as HTML and one with status 404.
		server.serve( "/page.mp3", 200, "text/html; charset=utf-8", body ).serve( "/gone.mp3", 404, "text/plain", body );
		final File file = new File( folder, "x.mp3" );
		for ( String url : new String[] { "http://media.example.com/page.mp3", "http://media.example.com/gone.mp3" } )
			downloader.onHandleIntent( request( url, file.getPath() ).putStringArrayListExtra( FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>( Arrays.asList( "text/html" ) ) ) );
		// A request with no target path.
		downloader.onHandleIntent( new Intent().putExtra( FileDownloader.EXTRA_FROM_URI, URL ) );
		assertEquals( "DOWNLOADING ERROR", actions() );
		final List<String> messages = new ArrayList<>();
		// Index 0 and 2 are DOWNLOADING with no message, 1 and 3 the errors of the two URLs, 4 the
		// error of the pathless request, which sends no DOWNLOADING first.
		for ( Intent intent : broadcasts )
			messages.add( intent.getStringExtra( FileDownloader.EXTRA_ERROR_MESSAGE ) );
		assertTrue( messages.get( 1 ), messages.get( 1 ).contains( "text/html" ) );
		assertTrue( messages.get( 3 ), messages.get( 3 ).contains( "404" ) );
		assertEquals( "Invalid parameters", messages.get( 4 ) );
		// Failed downloads leave no file, partial or whole.
		assertEquals( 0, folder.list().length );
	}

	@Test
	public void cancelForAQueuedDownloadSkipsIt()
	{
		final File file = new File( folder, "a.mp3" );
		final String queued = "http://media.example.com/other.mp3";
		server.serve( "/other.mp3", 200, "audio/mpeg", body );
		final Intent cancel = new Intent( FileDownloader.ACTION_CANCEL ).putExtra( FileDownloader.EXTRA_FROM_URI, queued )
				.putExtra( FileDownloader.EXTRA_TIMESTAMP, 100L );
		// Cancels URL plus timestamp 100 before any request for it exists.
		downloader.onStartCommand( cancel, 0, 2 );
		downloader.onHandleIntent( cancel );
		actions();
		broadcasts.clear();
		// The later request with that URL and timestamp only sends CANCELLED, naming the URL, and
		// writes nothing.
		downloader.onHandleIntent( request( queued, file.getPath() ) );
		assertEquals( "CANCELLED", actions() );
		assertEquals( queued, broadcasts.get( 0 ).getStringExtra( FileDownloader.EXTRA_FROM_URI ) );
		assertEquals( 0, folder.list().length );
	}

	@Test
	public void matchingCancelStopsRunningDownload() throws Exception
	{
		final CountDownLatch started = new CountDownLatch( 1 ), resume = new CountDownLatch( 1 );
		// The server sends the first 1000 bytes, opens started, and holds the rest until resume
		// opens.
		server.slow( "/slow.mp3", body, 1000, started, resume );
		final String url = "http://media.example.com/slow.mp3";
		final File file = new File( folder, "slow.mp3" );
		// The download runs on its own thread so this one can cancel while it waits for data.
		final Thread worker = new Thread( () -> downloader.onHandleIntent( request( url, file.getPath() ) ) );
		worker.start();
		assertTrue( started.await( 10, TimeUnit.SECONDS ) );
		// The cancel comes once the first bytes have been reported.
		for ( int i = 0; i < 1000 && !actions().contains( "PROGRESS" ); i++ )
			Thread.sleep( 10 );
		final Intent cancel = new Intent( FileDownloader.ACTION_CANCEL ).putExtra( FileDownloader.EXTRA_FROM_URI, url )
				.putExtra( FileDownloader.EXTRA_TIMESTAMP, 100L );
		// The cancel reaches onStartCommand while the worker is still inside the download; only
		// then is the rest of the body released.
		downloader.onStartCommand( cancel, 0, 2 );
		resume.countDown();
		worker.join( 10000 );
		// The queued cancel then reaches the worker.
		downloader.onHandleIntent( cancel );
		final String actions = actions();
		// DOWNLOADING and PROGRESS may come first, but the run must end in CANCELLED with neither
		// DOWNLOADED nor ERROR and leave no file.
		assertTrue( actions, actions.endsWith( "CANCELLED" ) && !actions.contains( "DOWNLOADED" ) && !actions.contains( "ERROR" ) );
		assertEquals( 0, folder.list().length );
	}
}
