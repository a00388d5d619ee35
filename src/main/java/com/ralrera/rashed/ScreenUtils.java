/*
 * Reads the screen orientation and width from a context's resources, which follow the
 * configuration currently in effect for that context.
 */
package com.ralrera.rashed;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils
{
	public static boolean isLandscape( Context context )
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The screen width in pixels.
	 */
	public static int getScreenWidth( Context context )
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
