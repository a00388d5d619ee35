package com.ralrera.rashed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and gives the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult( boolean result );
	}

	private final Callback callback;

	public FileDeleteTask( Callback callback )
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground( String... paths )
	{
		return new File( paths[ 0 ] ).delete();
	}

	@Override
	protected void onPostExecute( Boolean result )
	{
		callback.onResult( result );
	}
}
