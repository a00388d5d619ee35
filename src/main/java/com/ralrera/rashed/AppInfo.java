package com.ralrera.rashed;

import android.content.Context;

public final class AppInfo
{
	/**
	 * The string resource of the app's label in the manifest.
	 */
	public static int getAppNameResId( Context context )
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName( Context context, int resId )
	{
		return context.getString( resId );
	}
}
