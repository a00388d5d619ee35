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

@RunWith( RobolectricTestRunner.class )
public class UrlInfoTaskTest
{
	private static final String STREAM = "http://stream.example.com:8000/live/stream";

	private final List<Object> results = new ArrayList<>();

	private final InfoTask.Callback callback = new InfoTask.Callback()
	{
		public void onInfoReady( ResolvedTrack result )
		{
			results.add( result );
		}
	};

	private final UrlInfoTask.ResolveListener listener = new UrlInfoTask.ResolveListener()
	{
		public void onResolved( ResolvedTrack track )
		{
			results.add( track );
		}

		public void onResolveError( String message, int code )
		{
			results.add( code );
		}
	};

	private void run( UrlInfoTask task, String uri ) throws Exception
	{
		task.execute( uri ).get( 30, TimeUnit.SECONDS );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private static LocalServer statusPage( int status, String body ) throws Exception
	{
		return new LocalServer().asProxy().serve( "/7.html", status, "text/html", body.getBytes( "UTF-8" ) );
	}

	@Test
	public void statusPageAtTheStreamsRootGivesFiguresAndSong() throws Exception
	{
		try ( LocalServer server = statusPage( 200, "<html><body>3,1,10,100,2,128,Artist - Song, live</body></html>" ) )
		{
			run( new UrlInfoTask( callback ), STREAM );
		}
		ResolvedTrack t = ( ResolvedTrack ) results.get( 0 );
		assertEquals( "Artist - Song, live", t.getTitle() );
		assertEquals( asList( 3, 1, 10, 100, 2, 128 ),
				asList( t.currentListeners, t.status, t.peakListeners, t.maxListeners, t.uniqueListeners, t.bitrate ) );
	}

	@Test
	public void failuresGiveNoneOrANegativeCode() throws Exception
	{
		try ( LocalServer server = statusPage( 404, "" ) )
		{
			run( new UrlInfoTask( callback ), STREAM );
			run( new UrlInfoTask( listener ), STREAM );
		}
		try ( LocalServer server = statusPage( 200, "<html><body>Stream offline</body></html>" ) )
		{
			run( new UrlInfoTask( listener ), STREAM );
		}
		LocalServer gone = new LocalServer();
		gone.close();
		run( new UrlInfoTask( listener ), gone.url( "/live" ) );
		assertEquals( asList( ResolvedTrack.none(), -3, -2, -1 ), results );
	}
}
