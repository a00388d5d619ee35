package com.ralrera.rashed;

import java.util.Locale;

public final class TimeFormatter
{
	/**
	 * Milliseconds as m:ss, or as h:mm:ss from an hour on.
	 */
	public static String format( int ms )
	{
		int s = ms / 1000;
		if ( s < 3600 )
			return String.format( Locale.US, "%d:%02d", s / 60, s % 60 );
		return String.format( Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60 );
	}
}
