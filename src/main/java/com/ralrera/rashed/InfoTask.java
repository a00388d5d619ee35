package com.ralrera.rashed;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the track-info lookups: it runs in the background and hands its result to
 * the callback on the main thread. A task cancelled with cancel(true) makes no callback.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, ResolvedTrack>
{
	public interface Callback
	{
		void onInfoReady( ResolvedTrack result );
	}

	private final Callback callback;

	InfoTask( Callback callback )
	{
		this.callback = callback;
	}

	@Override
	protected void onPostExecute( ResolvedTrack result )
	{
		callback.onInfoReady( result );
	}

	/**
	 * The embedded title of the retriever's source, or none() when it has none or cannot be read.
	 * The retriever is released.
	 */
	static ResolvedTrack readTitle( MediaMetadataRetriever retriever )
	{
		String title = null;
		try
		{
			title = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE );
			retriever.release();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return title != null && title.length() > 0 ? new ResolvedTrack( title ) : ResolvedTrack.none();
	}
}
