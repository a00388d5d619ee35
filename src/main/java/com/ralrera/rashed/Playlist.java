package com.ralrera.rashed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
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

	/** How far a loader or an expander has got. */
	private enum State
	{
		PENDING, LOADING, SAVING, EXPANDING, DONE, FAILED, CANCELLED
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
	 * The same playlist with the same items in the same order, at the same current track.
	 */
	public boolean isSameAs( Playlist other )
	{
		if ( !matches( other ) || other.size() != size() || other.currentIndex != currentIndex )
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
	 * Builds a playlist from the track resource arrays; expand() replaces each podcast entry by the
	 * episodes of its RSS 2.0 feed.
	 */
	public static class PlaylistExpander
	{
		public String playlistId;
		public String title;
		public PlaylistType playlistType;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String managerClassName;
		public String creator;
		public String info;
		public String annotation;
		public String image;
		public long lastUpdated;
		public long lastPlayed;
		public long created;
		public int version;

		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;

		public PlaylistExpander( Context context )
		{
		}

		public PlaylistExpander( String playlistId, String title )
		{
			this.playlistId = playlistId;
			this.title = title;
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

		/**
		 * Adds the entries as setIdsAndFilenames does, each podcast entry as the episodes of its
		 * feed. cancel() stops it between entries and while a feed is read.
		 */
		public PlaylistExpander expand( String[] files, String[] titles, String[] descriptions, String[] trackTypes )
		{
			state = State.EXPANDING;
			for ( int i = 0; i < files.length && !cancelled; ++i )
			{
				AudioItem.TrackType type = AudioItem.TrackType.fromName( trackTypes[ i ] );
				if ( type == AudioItem.TrackType.PODCAST )
					addEpisodes( files[ i ] );
				else
					addItem( type, files[ i ], titles[ i ], descriptions[ i ] );
			}
			state = cancelled ? State.CANCELLED : State.DONE;
			return this;
		}

		/**
		 * Each item of the feed with an enclosure becomes a url item. A feed that cannot be
		 * fetched or parsed adds nothing.
		 */
		private void addEpisodes( String feedUrl )
		{
			ArrayList<AudioItem> episodes = new ArrayList<AudioItem>();
			HttpURLConnection connection = null;
			try
			{
				connection = ( HttpURLConnection ) new URL( feedUrl ).openConnection();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput( connection.getInputStream(), null );
				AudioItem episode = null;
				for ( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next() )
				{
					String name = parser.getName();
					if ( event == XmlPullParser.START_TAG && "item".equals( name ) )
						episode = new AudioItem( AudioItem.TrackType.URL, null, null, null, null );
					else if ( episode == null )
						continue;
					else if ( event == XmlPullParser.START_TAG && "title".equals( name ) )
						episode.title = parser.nextText();
					else if ( event == XmlPullParser.START_TAG && "description".equals( name ) )
						episode.description = parser.nextText();
					else if ( event == XmlPullParser.START_TAG && "enclosure".equals( name ) )
						episode.uri = episode.location = parser.getAttributeValue( null, "url" );
					else if ( event == XmlPullParser.END_TAG && "item".equals( name ) )
					{
						if ( episode.uri != null )
							episodes.add( episode );
						episode = null;
					}
				}
				if ( !cancelled )
					items.addAll( episodes );
			}
			catch ( IOException | XmlPullParserException e )
			{
				e.printStackTrace();
			}
			finally
			{
				if ( connection != null )
					connection.disconnect();
			}
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.EXPANDING;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.title = title;
			playlist.folder = ASSET_FOLDER;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.lastUpdated = lastUpdated;
			playlist.lastPlayed = lastPlayed;
			playlist.created = created;
			playlist.version = version;
			for ( AudioItem item : items )
				playlist.add( item );
			return playlist;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's private files, with the time it was saved, and
	 * loads it back.
	 */
	public static class PlaylistLoader
	{
		public enum LoadCancelMode
		{
			NONE, CANCELLED
		}

		/** Set to CANCELLED to stop a load. */
		public volatile LoadCancelMode cancelMode = LoadCancelMode.NONE;
		/** When the loaded file was saved, in ms. */
		public long timestamp;

		private Playlist playlist;
		private volatile State state = State.PENDING;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader( Playlist playlist )
		{
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException; a file that cannot be parsed marks the
		 * loader failed. A cancel stops it once the file is read.
		 */
		public void load( Context context, String filename ) throws IOException
		{
			state = State.LOADING;
			ByteArrayOutputStream json = new ByteArrayOutputStream();
			FileInputStream in = context.openFileInput( filename );
			try
			{
				byte[] buffer = new byte[ 8192 ];
				for ( int n; ( n = in.read( buffer ) ) != -1; )
					json.write( buffer, 0, n );
			}
			finally
			{
				in.close();
			}
			if ( cancelMode == LoadCancelMode.CANCELLED )
			{
				state = State.CANCELLED;
				return;
			}

			try
			{
				JSONObject root = new JSONObject( json.toString( "UTF-8" ) );
				JSONObject list = root.getJSONObject( "playlist" );
				Playlist loaded = new Playlist();
				loaded.id = list.optString( "id", null );
				loaded.title = list.optString( "title", null );
				loaded.folder = list.optString( "folder", null );
				loaded.creator = list.optString( "creator", null );
				loaded.info = list.optString( "info", null );
				loaded.annotation = list.optString( "annotation", null );
				loaded.image = list.optString( "image", null );
				loaded.lastUpdated = list.getLong( "lastUpdated" );
				loaded.lastPlayed = list.getLong( "lastPlayed" );
				loaded.created = list.getLong( "created" );
				loaded.version = list.getInt( "version" );
				loaded.repeatMode = RepeatMode.valueOf( list.getString( "repeatMode" ) );
				loaded.shuffleMode = ShuffleMode.valueOf( list.getString( "shuffleMode" ) );
				JSONArray items = list.getJSONArray( "items" );
				for ( int i = 0; i < items.length(); ++i )
				{
					JSONObject itemJson = items.getJSONObject( i );
					AudioItem item = new AudioItem( AudioItem.TrackType.valueOf( itemJson.getString( "trackType" ) ), itemJson.optString( "uri", null ),
							itemJson.optString( "title", null ), itemJson.optString( "description", null ), itemJson.optString( "location", null ) );
					item.album = itemJson.optString( "album", null );
					item.artist = itemJson.optString( "artist", null );
					item.composer = itemJson.optString( "composer", null );
					loaded.add( item );
				}
				loaded.currentIndex = list.getInt( "currentIndex" );
				timestamp = root.getLong( "timestamp" );
				playlist = loaded;
				state = cancelMode == LoadCancelMode.CANCELLED ? State.CANCELLED : State.DONE;
			}
			catch ( JSONException | IllegalArgumentException e )
			{
				state = State.FAILED;
			}
		}

		/**
		 * Writes the playlist given to the constructor, with the current time.
		 */
		public void save( Context context, String filename ) throws IOException
		{
			state = State.SAVING;
			try
			{
				JSONArray items = new JSONArray();
				for ( AudioItem item : playlist.items )
				{
					items.put( new JSONObject().put( "trackType", item.trackType.name() ).put( "uri", item.uri ).put( "title", item.title )
							.put( "description", item.description ).put( "location", item.location ).put( "album", item.album )
							.put( "artist", item.artist ).put( "composer", item.composer ) );
				}
				JSONObject list = new JSONObject().put( "id", playlist.id ).put( "title", playlist.title ).put( "folder", playlist.folder )
						.put( "creator", playlist.creator ).put( "info", playlist.info ).put( "annotation", playlist.annotation )
						.put( "image", playlist.image ).put( "lastUpdated", playlist.lastUpdated ).put( "lastPlayed", playlist.lastPlayed )
						.put( "created", playlist.created ).put( "version", playlist.version ).put( "repeatMode", playlist.repeatMode.name() )
						.put( "shuffleMode", playlist.shuffleMode.name() ).put( "currentIndex", playlist.currentIndex ).put( "items", items );
				JSONObject root = new JSONObject().put( "timestamp", System.currentTimeMillis() ).put( "playlist", list );

				FileOutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE );
				try
				{
					out.write( root.toString().getBytes( "UTF-8" ) );
				}
				finally
				{
					out.close();
				}
				state = State.DONE;
			}
			catch ( JSONException e )
			{
				state = State.FAILED;
				throw new IOException( e );
			}
		}

		public Playlist toPlaylist( Context context )
		{
			return playlist;
		}

		public Playlist buildPlaylist( Context context )
		{
			return toPlaylist( context );
		}

		public boolean isFailed()
		{
			return state == State.FAILED;
		}

		public boolean hasError()
		{
			return isFailed();
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return isLoading() || isSaving();
		}

		public boolean isLoading()
		{
			return state == State.LOADING;
		}

		public boolean isSaving()
		{
			return state == State.SAVING;
		}
	}
}
