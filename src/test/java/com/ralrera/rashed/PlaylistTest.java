/*
 * Checks Playlist as built from the shipped array resources: how advance and previous move the
 * current index under each repeat mode, that shuffling changes the order but keeps the current
 * track and still reaches every track, the identity and look-up helpers, and an AudioItem's trip
 * through a Parcel. Each test builds fresh playlists through shipped and then changes them
 * directly, so no state passes from one test to the next.
 */
package com.ralrera.rashed;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.ralrera.rashed.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

@RunWith( RobolectricTestRunner.class )
public class PlaylistTest
{
	/** The launcher screen's playlist of the shipped arrays: 2 assets, a url, a stream, a podcast. */
	static Playlist shipped( String id )
	{
		// The expander reads the array resources through the Robolectric application. playlistId
		// is set before build because the identity checks compare playlists that differ only by
		// id.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( RuntimeEnvironment.getApplication() );
		expander.playlistId = id;
		// The tests below rely on this giving five tracks at indices 0 to 4: getItem(5) is null
		// and shuffled play reaches five indices.
		return expander.setIdsAndFilenames( RuntimeEnvironment.getApplication(),
				R.array.Audioplayer_1608318203_29bc8481da_track_files,
				R.array.Audioplayer_1608318203_29bc8481da_track_titles,
				R.array.Audioplayer_1608318203_29bc8481da_track_descriptions,
				R.array.Audioplayer_1608318203_29bc8481da_track_types ).build();
	}

	/**
	 * A null reason stands for previous(); any other reason is passed to advance. The current
	 * index is set first, so each move is checked from a known start.
	 */
	private static void assertMoves( Playlist p, Playlist.AdvanceReason reason, int from, int to )
	{
		p.setCurrentIndex( from );
		if ( reason == null )
			p.previous();
		else
			p.advance( reason );
		assertEquals( to, p.getCurrentIndex() );
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode()
	{
		Playlist p = shipped( "p" );
		Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL, ended = Playlist.AdvanceReason.TRACK_ENDED;
		// -1 means no current track; a manual advance from there starts at 0.
		assertMoves( p, manual, -1, 0 );
		assertMoves( p, ended, 2, 3 );
		// In the default repeat mode, the end of the last track (index 4) stops play at -1, and
		// previous at 0 stays at 0.
		assertMoves( p, ended, 4, -1 );
		assertMoves( p, null, 0, 0 );
		p.repeatMode = RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: 4 goes to 0 when a track ends, and previous from 0 goes to
		// 4.
		assertMoves( p, ended, 4, 0 );
		assertMoves( p, null, 0, 4 );
		p.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats only on TRACK_ENDED; a manual advance still moves 1 to 2, and past the
		// last track it gives -1.
		assertMoves( p, ended, 1, 1 );
		assertMoves( p, manual, 1, 2 );
		assertMoves( p, manual, 4, -1 );
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne()
	{
		// sequential is never shuffled, so it serves as the reference order.
		Playlist p = shipped( "p" ), sequential = shipped( "p" );
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex( 3 );
		// Setting shuffleMode alone does not change the order.
		assertTrue( p.sharesOrderWith( sequential ) );
		// A random shuffle can come out in sequential order, so it is retried up to 20 times.
		for ( int i = 0; i < 20 && p.sharesOrderWith( sequential ); ++i )
			p.shuffle();
		assertFalse( p.sharesOrderWith( sequential ) );
		assertTrue( p.sharesOrderWith( p ) );
		assertEquals( 3, p.getCurrentIndex() );
		HashSet<Integer> played = new HashSet<Integer>();
		// Manual advances run until -1. A set size of 5 shows that all five tracks were reached
		// from index 3.
		for ( ; p.getCurrentIndex() != -1; p.advance( Playlist.AdvanceReason.MANUAL ) )
			played.add( p.getCurrentIndex() );
		assertEquals( 5, played.size() );
	}

	@Test
	public void identityAndLookUps()
	{
		Playlist p = shipped( "p" ), copy = shipped( "p" ), other = shipped( "q" );
		Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander( RuntimeEnvironment.getApplication() );
		empty.playlistId = "p";
		// matches is true against an empty playlist with the same id, but isSameAs is not, so
		// isSameAs also depends on the tracks.
		assertTrue( p.matches( copy ) && p.isSameAs( copy ) );
		assertTrue( p.matches( empty.build() ) );
		assertFalse( p.isSameAs( empty.build() ) );
		assertFalse( p.matches( other ) || p.isSameAs( other ) || p.matches( null ) );

		// Indices outside 0..4 give null rather than an exception.
		assertNull( p.getItem( -1 ) );
		assertNull( p.getItem( 5 ) );
		assertEquals( "http://media.example.com/intro.mp3", p.getUri( 2 ) );
		assertEquals( 3, p.indexOf( copy.getItem( 3 ) ) );
		assertEquals( 4, p.indexOfUri( "http://feeds.example.com/podcast.xml" ) );
		// An unknown uri gives -1.
		assertEquals( -1, p.indexOfUri( "none" ) );
		assertFalse( p.isCurrentIndex( -1 ) );
		p.setCurrentIndex( 1 );
		assertTrue( p.isCurrentIndex( 1 ) );
		assertEquals( "Track two", p.getCurrentItem().title );
		assertEquals( "audio/track2.wav", p.getCurrentItem().location );

		// Item 0 is an asset, 3 a URL and 2 downloadable; the stream is not downloadable and the
		// podcast at 4 does not count as a URL.
		assertTrue( p.getItem( 0 ).isAsset() && p.getItem( 3 ).isUrl() && p.getItem( 2 ).isDownloadable() );
		assertFalse( p.getItem( 3 ).isDownloadable() || p.getItem( 4 ).isUrl() );
		assertTrue( p.getItem( 3 ).trackType.isLiveStream() );
		assertTrue( Playlist.hasExpandableTracks( RuntimeEnvironment.getApplication(),
				R.array.Audioplayer_1608318203_29bc8481da_track_types,
				R.array.Audioplayer_1608318203_29bc8481da_track_files ) );
	}

	@Test
	public void audioItemGoesThroughAParcel()
	{
		// Album, artist and composer are set so the round trip covers fields beyond those read
		// from the arrays.
		AudioItem item = shipped( "p" ).getItem( 2 );
		item.album = "A";
		item.artist = "B";
		item.composer = "C";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable( item, 0 );
		// Reading starts at position 0 only after this rewind.
		parcel.setDataPosition( 0 );
		AudioItem copy = parcel.readParcelable( AudioItem.class.getClassLoader() );
		assertTrue( copy.isSameAs( item ) && AudioItem.areSame( item, copy ) );
		assertEquals( "Intro|A downloadable track|http://media.example.com/intro.mp3|A|B|C",
				copy.title + "|" + copy.description + "|" + copy.location + "|" + copy.album + "|" + copy.artist + "|" + copy.composer );
		// areSame is false when either side is null.
		assertFalse( AudioItem.areSame( item, null ) || AudioItem.areSame( null, item ) || item.isSameAs( AudioItem.empty() ) );
	}
}
