/*
 * Keeps per-URI cache entries in an access-ordered LinkedHashMap capped at a capacity, evicting
 * the least recently used entry and deleting its downloaded file. Setters create entries on demand
 * through obtain, while reads of an absent key get CacheItem.empty() and add nothing. read and
 * write turn the map into a JSON array and back in eldest-first order, so a reloaded map keeps its
 * eviction order.
 */
package com.ralrera.rashed;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cached tracks by track URI, least recently used first out once full. The services read it on
 * the main thread and the loader, saver and updater on their workers, so the members that touch
 * the entries lock it.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete( String key, String path, boolean deleted );
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );

	public TrackInfoLoader.Listener cacheListener;
	public DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap( final int capacity, DeleteListener deleteListener )
	{
		this.deleteListener = deleteListener;
		// The third argument true orders entries by access, so get and put both move an entry to
		// the newest end, and removeEldestEntry, run after each put, sees the least recently used
		// one. With capacity 0, as in EMPTY, every entry put is removed at once.
		items = new LinkedHashMap<String, CacheItem>( 16, 0.75f, true )
		{
			@Override
			protected boolean removeEldestEntry( Map.Entry<String, CacheItem> eldest )
			{
				if ( size() <= capacity )
					return false;
				// An entry that leaves the map takes its downloaded file with it.
				if ( eldest.getValue().saved )
				{
					final String path = getFilePath( eldest.getKey() );
					final boolean deleted = new File( path ).delete();
					if ( AudioCacheMap.this.deleteListener != null )
						AudioCacheMap.this.deleteListener.onDelete( eldest.getKey(), path, deleted );
				}
				return true;
			}
		};
	}

	/**
	 * Unsynchronized: every caller holds this map's lock or owns a map not yet shared, as read
	 * does. Creating an entry is a put, so on a full map it can evict the eldest.
	 */
	private CacheItem obtain( String key )
	{
		CacheItem item = items.get( key );
		if ( item == null )
		{
			item = new CacheItem();
			items.put( key, item );
		}
		return item;
	}

	/**
	 * items.get counts as a use and moves the entry to the newest end; an absent key is not added.
	 */
	public synchronized CacheItem getCacheItem( String key )
	{
		final CacheItem item = items.get( key );
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getItemState( String key )
	{
		return getCacheItem( key ).state;
	}

	public synchronized void setItemState( String key, CacheItem.CacheState state )
	{
		final CacheItem item = obtain( key );
		// The listener hears only real changes, so setting the same state twice reports once.
		if ( item.state != state )
		{
			item.state = state;
			if ( cacheListener != null )
				cacheListener.setItemState( key, state );
		}
	}

	public synchronized void setItemInfo( String key, int position, CacheItem.CacheState state )
	{
		// The position is stored first, so the state listener runs after both are set.
		setPlaybackPosition( key, position );
		setItemState( key, state );
	}

	public synchronized void setPlaybackPosition( String key, int position )
	{
		obtain( key ).position = position;
	}

	public synchronized void setItemSaved( String key, boolean saved )
	{
		final CacheItem item = obtain( key );
		item.saved = saved;
		// Only the file name part of getFilePath is kept, not its directory.
		item.savedPath = saved ? new File( getFilePath( key ) ).getName() : null;
	}

	public synchronized void setFileSize( String key, int size )
	{
		obtain( key ).fileSize = size;
	}

	public synchronized void setTempPath( String key, String path )
	{
		obtain( key ).tempPath = path;
	}

	public synchronized String getTempPath( String key )
	{
		return getCacheItem( key ).tempPath;
	}

	/** True when the map holds an entry for the key, whatever its state. */
	public synchronized boolean isDownloaded( String key )
	{
		return items.containsKey( key );
	}

	/** True when the entry's file was downloaded. */
	public synchronized boolean isCached( String key )
	{
		return getCacheItem( key ).saved;
	}

	public String getCacheDirectory()
	{
		return new File( Environment.getExternalStorageDirectory(), "Android/data/com.ralrera.rashed/cache/audio" ).getPath();
	}

	/** A name that stays the same for the key, with the URL's extension. */
	public String getFilePath( String key )
	{
		final String extension = MimeTypeMap.getFileExtensionFromUrl( key );
		// nameUUIDFromBytes gives a name-based UUID from the key's bytes in the default charset,
		// so the name depends only on the key; e.g. a key ending in /a.mp3 yields "<uuid>.mp3",
		// and a key without an extension yields the bare UUID.
		return new File( getCacheDirectory(), UUID.nameUUIDFromBytes( key.getBytes() ) + ( extension.length() > 0 ? "." + extension : "" ) ).getPath();
	}

	public String newTempPath( String key )
	{
		return getFilePath( key ) + ".tmp";
	}

	/** Takes in the other map's entries, which win over this map's own. */
	public synchronized void mergeFrom( AudioCacheMap other )
	{
		synchronized ( other )
		{
			// Each put may evict at this map's capacity, so when more entries arrive than fit, the
			// last ones in other's order stay.
			items.putAll( other.items );
		}
	}

	/** Reads a map from the app's private file of that name, least recently used first. */
	static AudioCacheMap read( Context context, String name ) throws IOException, JSONException
	{
		final File file = context.getFileStreamPath( name );
		final byte[] data = new byte[ ( int ) file.length() ];
		final DataInputStream in = new DataInputStream( new FileInputStream( file ) );
		try
		{
			in.readFully( data );
		}
		finally
		{
			in.close();
		}
		final JSONArray array = new JSONArray( new String( data, "UTF-8" ) );
		// Capacity comes from AudioCacheService, not from the file, so with more entries than that
		// the earliest are evicted while reading, their saved files deleted with no listener told.
		final AudioCacheMap map = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
		for ( int i = 0; i < array.length(); i++ )
		{
			final JSONObject entry = array.getJSONObject( i );
			// Array order is access order, so putting the entries in turn rebuilds the same
			// eviction order.
			final CacheItem item = map.obtain( entry.getString( "key" ) );
			item.state = CacheItem.CacheState.valueOf( entry.getString( "state" ) );
			item.saved = entry.getBoolean( "saved" );
			// JSONObject.put with a null value leaves the key out, so write drops null paths and
			// the null default here restores them.
			item.savedPath = entry.optString( "savedPath", null );
			item.tempPath = entry.optString( "tempPath", null );
			item.fileSize = entry.getInt( "fileSize" );
			item.position = entry.getInt( "position" );
		}
		return map;
	}

	synchronized void write( Context context, String name ) throws IOException, JSONException
	{
		final JSONArray array = new JSONArray();
		// Iterating entrySet does not touch the access order; the array is written eldest first.
		for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
		{
			final CacheItem item = entry.getValue();
			array.put( new JSONObject().put( "key", entry.getKey() ).put( "state", item.state.name() ).put( "saved", item.saved )
					.put( "savedPath", item.savedPath ).put( "tempPath", item.tempPath ).put( "fileSize", item.fileSize ).put( "position", item.position ) );
		}
		final OutputStream out = context.openFileOutput( name, Context.MODE_PRIVATE );
		try
		{
			out.write( array.toString().getBytes( "UTF-8" ) );
		}
		finally
		{
			out.close();
		}
	}
}
