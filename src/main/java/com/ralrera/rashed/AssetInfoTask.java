package com.ralrera.rashed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded title of an asset, given as its open file descriptor, which it closes.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor>
{
	public AssetInfoTask( Callback callback )
	{
		super( callback );
	}

	@Override
	protected ResolvedTrack doInBackground( AssetFileDescriptor... params )
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			AssetFileDescriptor fd = params[0];
			retriever.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
			fd.close();
		}
		catch ( Exception e )
		{
			// An unreadable asset reads as one without a title
			e.printStackTrace();
		}
		return readTitle( retriever );
	}
}
