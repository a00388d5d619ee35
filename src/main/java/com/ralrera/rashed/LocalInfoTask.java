package com.ralrera.rashed;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title of a track given by its uri: a file path or a url.
 */
public class LocalInfoTask extends InfoTask<String>
{
	public LocalInfoTask( Callback callback )
	{
		super( callback );
	}

	@Override
	protected ResolvedTrack doInBackground( String... params )
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource( params[0], new HashMap<String, String>() );
		}
		catch ( Exception e )
		{
			// An unreadable track reads as one without a title
			e.printStackTrace();
		}
		return readTitle( retriever );
	}
}
