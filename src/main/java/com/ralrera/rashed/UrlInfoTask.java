package com.ralrera.rashed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures and current song from its server's status page, 7.html at the
 * root of the stream's url. Any failure gives ResolvedTrack.none().
 */
public class UrlInfoTask extends InfoTask<String>
{
	/**
	 * The listener form of the result. A failure gives onResolveError with a negative code:
	 * -1 the server did not answer (an I/O error), -2 a status page that cannot be parsed,
	 * -3 an HTTP error status.
	 */
	public interface ResolveListener
	{
		void onResolved( ResolvedTrack track );

		void onResolveError( String message, int code );
	}

	private static final int TIMEOUT_MILLIS = 10000;

	private final ResolveListener listener;
	private String errorMessage;
	private int errorCode;

	public UrlInfoTask( Callback callback )
	{
		super( callback );
		listener = null;
	}

	public UrlInfoTask( ResolveListener listener )
	{
		super( null );
		this.listener = listener;
	}

	@Override
	protected ResolvedTrack doInBackground( String... params )
	{
		try
		{
			HttpURLConnection connection = ( HttpURLConnection ) new URL( new URL( params[0] ), "/7.html" ).openConnection();
			connection.setConnectTimeout( TIMEOUT_MILLIS );
			connection.setReadTimeout( TIMEOUT_MILLIS );
			// SHOUTcast servers send the status page to browsers only, and the stream to the rest
			connection.setRequestProperty( "User-Agent", "Mozilla/5.0" );
			try
			{
				int code = connection.getResponseCode();
				if ( code != HttpURLConnection.HTTP_OK )
					return fail( "HTTP " + code + " " + connection.getResponseMessage(), -3 );
				return parse( read( connection.getInputStream() ) );
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch ( IOException e )
		{
			return fail( e.toString(), -1 );
		}
	}

	/**
	 * The page's text without its tags is "current listeners,status,peak listeners,max listeners,
	 * unique listeners,bitrate,song title", e.g. "3,1,10,100,2,128,Artist - Song"; the song title
	 * may hold commas itself.
	 */
	private ResolvedTrack parse( String page )
	{
		String[] fields = page.replaceAll( "<[^>]*>", "" ).trim().split( ",", 7 );
		if ( fields.length == 7 )
		{
			try
			{
				ResolvedTrack track = new ResolvedTrack( fields[6].trim() );
				track.currentListeners = Integer.parseInt( fields[0].trim() );
				track.status = Integer.parseInt( fields[1].trim() );
				track.peakListeners = Integer.parseInt( fields[2].trim() );
				track.maxListeners = Integer.parseInt( fields[3].trim() );
				track.uniqueListeners = Integer.parseInt( fields[4].trim() );
				track.bitrate = Integer.parseInt( fields[5].trim() );
				return track;
			}
			catch ( NumberFormatException e )
			{
				// Reported below as a bad page
			}
		}
		return fail( "Bad status page: " + page, -2 );
	}

	private static String read( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try
		{
			for ( int n; ( n = in.read( buffer ) ) > 0; )
				out.write( buffer, 0, n );
		}
		finally
		{
			in.close();
		}
		return out.toString( "UTF-8" );
	}

	private ResolvedTrack fail( String message, int code )
	{
		errorMessage = message;
		errorCode = code;
		return ResolvedTrack.none();
	}

	@Override
	protected void onPostExecute( ResolvedTrack result )
	{
		if ( listener == null )
			super.onPostExecute( result );
		else if ( result == ResolvedTrack.none() )
			listener.onResolveError( errorMessage, errorCode );
		else
			listener.onResolved( result );
	}
}
