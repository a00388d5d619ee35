/*
 * Checks the codes that UrlInfoTask passes to a listener's onResolveError for three failures: a
 * 404 status page, a page saying the stream is offline, and a url where nothing listens.
 */
package com.ralrera.rashed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The listener form's failures (the callback form is TrackMenuTest's). */
@RunWith( RobolectricTestRunner.class )
public class UrlInfoTaskTest
{
	private final List<Integer> codes = new ArrayList<>();

	private void resolve( String uri ) throws Exception
	{
		new UrlInfoTask( new UrlInfoTask.ResolveListener()
		{
			public void onResolved( ResolvedTrack track )
			{
			}

			public void onResolveError( String message, int code )
			{
				codes.add( code );
			}
		} ).execute( uri ).get( 30, TimeUnit.SECONDS );
		// onResolveError arrives on the main thread, so the main looper is idled before codes is
		// read.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private void statusPage( int status, String body ) throws Exception
	{
		try ( LocalServer server = new LocalServer().asProxy().serve( "/7.html", status, "text/html", body.getBytes() ) )
		{
			resolve( "http://stream.example.com:8000/live" );
		}
	}

	@Test
	public void failuresGiveANegativeCode() throws Exception
	{
		statusPage( 404, "" );
		statusPage( 200, "<html><body>Stream offline</body></html>" );
		LocalServer gone = new LocalServer();
		gone.close();
		resolve( gone.url( "/live" ) );
		// In call order: the 404 gives -3, the offline page gives -2, and the closed server gives
		// -1.
		assertEquals( asList( -3, -2, -1 ), codes );
	}
}
