package com.ralrera.rashed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one playlist, with a current index (-1 = none) that moves along the play order:
 * the items' own order in SEQUENTIAL, the order made by shuffle() in SHUFFLE.
 */
public class Playlist
{
	/** The asset folder of the tracks built from the resource arrays. */
	static final String ASSET_FOLDER = "audio";

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistType
	{
		AUTOMATIC
	}

	public enum AdvanceReason
	{
		MANUAL, TRACK_ENDED
	}

	public String id;
	public String title;
	public String folder;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public long lastUpdated;
	public long lastPlayed;
	public long created;
	public int version;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/** The item indexes in their SHUFFLE play order. */
	private final ArrayList<Integer> shuffleOrder = new ArrayList<Integer>();
	private int currentIndex = -1;

	private void add( AudioItem item )
	{
		shuffleOrder.add( items.size() );
		items.add( item );
	}

	public int size()
	{
		return items.size();
	}

	/**
	 * The same playlist: the same id.
	 */
	public boolean matches( Playlist other )
	{
		return other != null && TextUtils.equals( id, other.id );
	}

	/**
	 * The same playlist with the same items in the same order.
	 */
	public boolean isSameAs( Playlist other )
	{
		if ( !matches( other ) || other.size() != size() )
			return false;
		for ( int i = 0; i < size(); ++i )
		{
			if ( !items.get( i ).isSameAs( other.items.get( i ) ) )
				return false;
		}
		return true;
	}

	/**
	 * Both play their items in the same order.
	 */
	public boolean sharesOrderWith( Playlist other )
	{
		if ( other == null || other.size() != size() )
			return false;
		for ( int position = 0; position < size(); ++position )
		{
			if ( indexAt( position ) != other.indexAt( position ) )
				return false;
		}
		return true;
	}

	/**
	 * Makes a new random play order for SHUFFLE. The current item stays current and goes first, so
	 * every other track still lies ahead of it.
	 */
	public void shuffle()
	{
		Collections.shuffle( shuffleOrder );
		if ( currentIndex != -1 )
		{
			shuffleOrder.remove( Integer.valueOf( currentIndex ) );
			shuffleOrder.add( 0, currentIndex );
		}
	}

	private int indexAt( int position )
	{
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get( position ) : position;
	}

	private int positionOf( int index )
	{
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf( index ) : index;
	}

	/**
	 * Moves to the next track in the play order. Past the last it wraps with ALL_TRACKS and stops
	 * (-1) otherwise. With ONE_TRACK a track that ended stays current, to be played again.
	 */
	public void advance( AdvanceReason reason )
	{
		if ( reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1 )
			return;

		int position = positionOf( currentIndex ) + 1;
		if ( position >= size() )
			position = repeatMode == RepeatMode.ALL_TRACKS && size() > 0 ? 0 : -1;
		currentIndex = position != -1 ? indexAt( position ) : -1;
	}

	/**
	 * Moves to the previous track in the play order. Before the first it wraps to the last with
	 * ALL_TRACKS and stays on the first otherwise.
	 */
	public void previous()
	{
		if ( size() == 0 )
			return;

		int position = positionOf( currentIndex ) - 1;
		if ( position < 0 )
			position = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
		currentIndex = indexAt( position );
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex( int index )
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex( int index )
	{
		return currentIndex != -1 && currentIndex == index;
	}

	public boolean isValidIndex( int index )
	{
		return index >= 0 && index < size();
	}

	public AudioItem getItem( int index )
	{
		return isValidIndex( index ) ? items.get( index ) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem( currentIndex );
	}

	public String getUri( int index )
	{
		AudioItem item = getItem( index );
		return item != null ? item.uri : null;
	}

	public int indexOf( AudioItem item )
	{
		for ( int i = 0; i < size(); ++i )
		{
			if ( items.get( i ).isSameAs( item ) )
				return i;
		}
		return -1;
	}

	public int indexOfUri( String uri )
	{
		for ( int i = 0; i < size(); ++i )
		{
			if ( TextUtils.equals( items.get( i ).uri, uri ) )
				return i;
		}
		return -1;
	}

	/**
	 * True when an entry of type podcast has a file, so the playlist can be expanded from its feed.
	 * The types array comes first.
	 */
	public static boolean hasExpandableTracks( Context context, int trackTypesRes, int filesRes )
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray( trackTypesRes );
		String[] files = resources.getStringArray( filesRes );
		for ( int i = 0; i < files.length; ++i )
		{
			if ( AudioItem.TrackType.fromName( types[ i ] ) == AudioItem.TrackType.PODCAST && !TextUtils.isEmpty( files[ i ] ) )
				return true;
		}
		return false;
	}

	/**
	 * A debug hook. Each playlist keeps its index and order consistent itself, so there is no
	 * shared state to check.
	 */
	public static void checkConsistency()
	{
	}

	/**
	 * Builds a playlist from the track resource arrays.
	 */
	public static class PlaylistExpander
	{
		public String playlistId;
		public PlaylistType playlistType;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String managerClassName;

		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander( Context context )
		{
		}

		/**
		 * Adds one item per entry of the four arrays, in the asset folder.
		 */
		public PlaylistExpander setIdsAndFilenames( Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes )
		{
			Resources resources = context.getResources();
			String[] files = resources.getStringArray( filesRes );
			String[] titles = resources.getStringArray( titlesRes );
			String[] descriptions = resources.getStringArray( descriptionsRes );
			String[] types = resources.getStringArray( typesRes );
			for ( int i = 0; i < files.length; ++i )
				addItem( AudioItem.TrackType.fromName( types[ i ] ), files[ i ], titles[ i ], descriptions[ i ] );
			return this;
		}

		private void addItem( AudioItem.TrackType type, String uri, String title, String description )
		{
			String location = type == AudioItem.TrackType.ASSET ? ASSET_FOLDER + "/" + uri : uri;
			items.add( new AudioItem( type, uri, title, description, location ) );
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.folder = ASSET_FOLDER;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for ( AudioItem item : items )
				playlist.add( item );
			return playlist;
		}
	}
}
