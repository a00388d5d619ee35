/*
 * Drives the Audioplayer_1610728660_521e303707 screen under Robolectric, with ServiceHost
 * answering its service starts and binds. setUp maps every asset descriptor to the one data source
 * "asset", so shadow metadata and exceptions can be keyed on that name. It then builds the
 * activity and settles started services. The helpers lay out the recycler to read rows, pick the
 * single context-menu item, and collect the visible fields of the latest dialog. The tests cover
 * playlist saving and reloading, playback on a tap, track details for assets and streams
 * (including a timeout and a failure), and which resolve errors are kept.
 */
package com.ralrera.rashed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class SecondScreenTest
{
	/**
	 * Built in setUp before the activity starts, because ServiceHost registers its bind answers in
	 * its constructor and bindService is only answered after that.
	 */
	private ServiceHost host;
	private ActivityController<Audioplayer_1610728660_521e303707> controller;
	private Audioplayer_1610728660_521e303707 screen;

	@Before
	public void setUp() throws Exception
	{
		host = new ServiceHost();
		// Every asset descriptor reads as the one source "asset"
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset" );
		start();
	}

	@After
	public void tearDown()
	{
		// Tears down whatever activity is current, including the one a test restarted.
		controller.pause().stop().destroy();
	}

	private void start()
	{
		// setup() takes the activity through create, start and resume; settle then runs the
		// services it started.
		controller = Robolectric.buildActivity( Audioplayer_1610728660_521e303707.class ).setup();
		screen = controller.get();
		host.settle();
	}

	private View row( int position )
	{
		// Rows exist only after measure and layout at a fixed 480x800. findViewByPosition returns
		// null past the last row laid out.
		RecyclerView list = ( RecyclerView ) screen.findViewById( R.id.recycler );
		list.measure( 480, 800 );
		list.layout( 0, 0, 480, 800 );
		return list.getLayoutManager().findViewByPosition( position );
	}

	private List<String> titles()
	{
		List<String> titles = new ArrayList<>();
		// Stops at the first position with no row, so only rows that fit the 800 px height are
		// read.
		for ( int i = 0; row( i ) != null; i++ )
			titles.add( ( ( TextView ) row( i ).findViewById( R.id.row_title ) ).getText().toString() );
		return titles;
	}

	/** Long-presses the row and picks its one item, track details. */
	private void details( int position )
	{
		// Builds the long-press menu directly from the row, then selects its item as the screen
		// would.
		ContextMenuBuilder menu = new ContextMenuBuilder( screen );
		row( position ).createContextMenu( menu );
		assertEquals( 1, menu.size() );
		screen.onContextItemSelected( menu.getItem( 0 ) );
		// Idling the main looper runs posted work, such as showing the dialog.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** The shown fields of dialog 2. */
	private String shown()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue( dialog.isShowing() );
		StringBuilder text = new StringBuilder();
		for ( int id : new int[] { R.id.detail_title, R.id.detail_artist, R.id.detail_album, R.id.detail_genre, R.id.detail_comment, R.id.detail_location } )
		{
			TextView view = ( TextView ) dialog.findViewById( id );
			// Hidden fields are skipped; each visible field's text is followed by '|'.
			if ( view.getVisibility() == View.VISIBLE )
				text.append( view.getText() ).append( '|' );
		}
		return text.toString();
	}

	@Test
	public void firstStartExpandsAndSavesTheSecondLoads()
	{
		// The first start reports SAVED and writes the playlist file.
		assertEquals( PlaylistStatus.SAVED, Audioplayer_1610728660_521e303707_PlaylistManager.readStatus( screen ) );
		assertTrue( screen.getFileStreamPath( "Audioplayer_1610728660_521e303707_playlist.json" ).exists() );
		assertEquals( "[Track one, Track two, Live stream]", titles().toString() );
		// The second start in the same test reports FRESH and shows the same three rows.
		controller.pause().stop().destroy();
		start();
		assertEquals( PlaylistStatus.FRESH, Audioplayer_1610728660_521e303707_PlaylistManager.readStatus( screen ) );
		assertEquals( "[Track one, Track two, Live stream]", titles().toString() );
	}

	@Test
	public void aTapPlays()
	{
		// Every source reports a 10000 ms duration and no preparation delay, so playback can
		// start.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 10000, 0 ) );
		row( 1 ).performClick();
		// Settling delivers the start intent from the tap to AudioService.
		host.settle();
		AudioService service = host.service( AudioService.class.getName() );
		assertTrue( service.isPlaying() );
		assertEquals( "Track two", service.getCurrentItem().title );
	}

	@Test
	public void detailsOfAnAssetShowItsTags()
	{
		// Keyed on "asset", the name every asset descriptor maps to in setUp.
		ShadowMediaMetadataRetriever.addMetadata( "asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann" );
		ShadowMediaMetadataRetriever.addMetadata( "asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz" );
		details( 0 );
		// Album and comment are set by nothing here and stay hidden, so only four fields appear.
		assertEquals( "Title: Track one|Artist: Ann|Genre: Jazz|Location: audio/track1.wav|", shown() );
	}

	@Test
	public void detailsOfAStreamShowItsSong() throws Exception
	{
		// ServiceHost runs AsyncTasks in place, so the lookup finishes inside details() while the
		// server is still open.
		try ( LocalServer server = new LocalServer().asProxy().serve( "/7.html", 200, "text/html", "<body>3,1,10,100,2,128,Artist - Song</body>".getBytes() ) )
		{
			details( 2 );
		}
		String eol = System.getProperty( "line.separator" );
		// shown() is also the failure message, so a mismatch prints the actual text.
		assertTrue( shown(), shown().startsWith( "Title: Live stream" + eol + eol + "Artist - Song|Comment: Stream online" ) );
	}

	@Test
	public void aStreamThatNeverAnswersShowsTheTitleAfterTheTimeOut() throws Exception
	{
		// Real threads let the lookup block on the silent server while the main looper is
		// advanced.
		ShadowPausedAsyncTask.overrideExecutor( r -> new Thread( r ).start() );
		try ( LocalServer server = new LocalServer().asProxy().handle( "/7.html", exchange -> { } ) )
		{
			details( 2 );
			assertTrue( ShadowDialog.getLatestDialog().isShowing() );
			// After 5 s of main-looper time, the fallback dialog shows only the title and
			// location.
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 5 ) );
			assertEquals( "Title: Live stream|Location: http://stream.example.com:8000/|", shown() );
		}
	}

	@Test
	public void aFailedLookupShowsTheToastAndNoDetails()
	{
		// Every asset lookup through the retriever now throws.
		ShadowMediaMetadataRetriever.addException( DataSource.toDataSource( "asset" ), new IllegalArgumentException() );
		details( 1 );
		assertEquals( "Unable to get the track info.", ShadowToast.getTextOfLatestToast() );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 5 ) );
		// The progress dialog is the only one shown: the failure cancelled the fallback
		assertEquals( 1, ShadowDialog.getShownDialogs().size() );
	}

	@Test
	public void resolveErrorKeepsTheMessageOnlyForCodesMinus1AndMinus3()
	{
		// Calls onResolveError directly; the second argument is null.
		Audioplayer_1610728660_521e303707.StreamInfoListener listener = new Audioplayer_1610728660_521e303707.StreamInfoListener( screen, null );
		listener.onResolveError( "refused", -1 );
		// Code -2 does not replace "refused"; code -3 below does replace it.
		listener.onResolveError( "bad page", -2 );
		assertEquals( "refused", screen.lastErrorMessage );
		listener.onResolveError( "HTTP 404", -3 );
		assertEquals( "HTTP 404", screen.lastErrorMessage );
	}
}
