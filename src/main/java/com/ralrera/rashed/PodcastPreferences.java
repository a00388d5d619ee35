package com.ralrera.rashed;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

public final class PodcastPreferences
{
	/**
	 * The stream type stored by name under "stream_type" in the default shared preferences;
	 * STREAM unless set.
	 */
	public static StreamType getStreamType( Context context )
	{
		return StreamType.valueOf( PreferenceManager.getDefaultSharedPreferences( context ).getString( "stream_type", StreamType.STREAM.name() ) );
	}
}
