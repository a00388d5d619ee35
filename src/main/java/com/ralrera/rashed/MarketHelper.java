package com.ralrera.rashed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the store the app was published to.
 */
public final class MarketHelper
{
	public enum Store { GOOGLE_PLAY, AMAZON, ALTERNATE }

	/**
	 * The store this build was published to.
	 */
	public static Store store = Store.GOOGLE_PLAY;

	/**
	 * The alternate store's app page, with %s for the app id.
	 */
	public static String alternateMarketUriFormat = "market://details?id=%s";

	public static boolean isAmazon()
	{
		return store == Store.AMAZON;
	}

	public static boolean usesAlternateMarket()
	{
		return store == Store.ALTERNATE;
	}

	/**
	 * The app id after "id=" in the sublink, or "" when it has none.
	 */
	public static String getAppId( String sublink )
	{
		int start = sublink.indexOf( "id=" );
		if ( start < 0 )
			return "";
		start += 3;
		int end = sublink.indexOf( '&', start );
		return end < 0 ? sublink.substring( start ) : sublink.substring( start, end );
	}

	/**
	 * The alternate store's page for the sublink's app, or null when it names no app.
	 */
	public static String getAlternateMarketUri( Context context, String sublink )
	{
		String appId = getAppId( sublink );
		return appId.length() > 0 ? String.format( alternateMarketUriFormat, appId ) : null;
	}

	/**
	 * Views the uri, or the fallback URL when no app handles it.
	 */
	public static void openUri( Context context, String uri, String fallbackUrl )
	{
		try
		{
			context.startActivity( viewIntent( uri ) );
		}
		catch ( ActivityNotFoundException e )
		{
			context.startActivity( viewIntent( fallbackUrl ) );
		}
	}

	private static Intent viewIntent( String uri )
	{
		return new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	}
}
