/*
 * Checks a URL's HTTP status and content type, tells the listener the expected length and then
 * each chunk's running total, and streams the body into file.tmp. Only a read that reaches the end
 * renames the temp file onto the target, and the outer finally then deletes any temp file left and
 * disconnects.
 */
package com.ralrera.rashed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one URL over HTTP into a file, through a temporary file beside it that replaces the
 * file only once the download is complete.
 */
public final class DownloadManager
{
	public interface DownloadListener
	{
		int getBufferSize();

		/** Called after each chunk; returning true stops the download. */
		boolean onProgress( long progressBytes );

		void setTotalBytes( long totalBytes );
	}

	public static void download( String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener ) throws IOException
	{
		final HttpURLConnection connection = ( HttpURLConnection ) new URL( fromUri ).openConnection();
		final File tempFile = new File( file.getPath() + ".tmp" );
		try
		{
			connection.setInstanceFollowRedirects( true );
			if ( acceptHeader != null )
				connection.setRequestProperty( "Accept", acceptHeader );
			final int status = connection.getResponseCode();
			// Integer division keeps only 2xx: 204 / 100 = 2 passes, 301 / 100 = 3 throws.
			if ( status / 100 != 2 )
				throw new IOException( "HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri );
			final String contentType = connection.getContentType();
			// "audio/mpeg; charset=x" gives "audio/mpeg"; a missing header gives "".
			final String mimeType = contentType == null ? "" : contentType.split( ";" )[ 0 ].trim();
			if ( unacceptableMimeTypes != null && unacceptableMimeTypes.contains( mimeType ) )
				throw new IOException( "Unacceptable content type " + mimeType + ": " + fromUri );

			// getContentLength gives -1 when the server sends no length.
			listener.setTotalBytes( connection.getContentLength() );
			final byte[] buffer = new byte[ listener.getBufferSize() ];
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream( tempFile );
			long progressBytes = 0;
			try
			{
				for ( int count; ( count = in.read( buffer ) ) != -1; )
				{
					out.write( buffer, 0, count );
					progressBytes += count;
					// An early stop returns through both finally blocks, so the partial temp file
					// is deleted and the target is untouched.
					if ( listener.onProgress( progressBytes ) )
						return;
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			if ( !tempFile.renameTo( file ) )
				throw new IOException( "Unable to rename " + tempFile + " to " + file );
		}
		finally
		{
			// After a successful rename no temp file is left, so this delete does nothing.
			tempFile.delete();
			connection.disconnect();
		}
	}
}
