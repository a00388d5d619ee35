package com.ralrera.rashed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A local HTTP server on 127.0.0.1 for tests. The playlist's remote hosts are pointed at it
 * through the JVM's proxy setting, so requests for them arrive here with their full URL.
 */
public final class LocalServer implements AutoCloseable
{
	public final HttpServer server;

	public LocalServer() throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.start();
	}

	/** Answers requests whose path starts with path with the given status, type and body. */
	public LocalServer serve( String path, int status, String type, byte[] body )
	{
		return handle( path, exchange -> reply( exchange, status, type, body ) );
	}

	/** Serves body at path, opening started after its first bytes and going on once resume opens. */
	public LocalServer slow( String path, byte[] body, int first, CountDownLatch started, CountDownLatch resume )
	{
		return handle( path, exchange -> {
			exchange.sendResponseHeaders( 200, body.length );
			try ( OutputStream out = exchange.getResponseBody() )
			{
				out.write( body, 0, first );
				out.flush();
				started.countDown();
				resume.await( 10, TimeUnit.SECONDS );
				out.write( body, first, body.length - first );
			}
			catch ( InterruptedException e )
			{
			}
		} );
	}

	public LocalServer handle( String path, HttpHandler handler )
	{
		server.createContext( path, handler );
		return this;
	}

	public static void reply( HttpExchange exchange, int status, String type, byte[] body ) throws IOException
	{
		exchange.getResponseHeaders().set( "Content-Type", type );
		exchange.sendResponseHeaders( status, body.length );
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}

	public String url( String path )
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Sends every plain HTTP request of this JVM to this server, as a proxy. */
	public LocalServer asProxy()
	{
		System.setProperty( "http.proxyHost", "127.0.0.1" );
		System.setProperty( "http.proxyPort", String.valueOf( server.getAddress().getPort() ) );
		return this;
	}

	@Override
	public void close()
	{
		System.clearProperty( "http.proxyHost" );
		System.clearProperty( "http.proxyPort" );
		server.stop( 0 );
	}
}
