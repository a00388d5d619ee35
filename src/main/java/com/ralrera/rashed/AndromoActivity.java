package com.ralrera.rashed;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate asks the subclass for its layout, the toolbar colours
 * are handed on once the subclass's onCreate has run, and the ad load waits until the screen is
 * shown.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a parent activity named by getParentClassNamesArray belongs to this app.
	 */
	public static class ParentChecker
	{
		public boolean isReachable( AndromoActivity activity, String style )
		{
			for ( String className : activity.getParentClassNamesArray() )
			{
				try
				{
					activity.getPackageManager().getActivityInfo( new ComponentName( activity, className ), 0 );
					return true;
				}
				catch ( PackageManager.NameNotFoundException e )
				{
				}
			}
			return false;
		}
	}

	private boolean adLoadPosted;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView();

		if ( isParentReachable() )
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
	}

	@Override
	protected void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate( savedInstanceState );

		// No swatch is taken from an image, so both colours are -1.
		onToolbarSwatchReady( -1, -1 );
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		// The decor view runs this once it is attached, that is once the screen is shown.
		if ( !adLoadPosted )
		{
			adLoadPosted = true;
			getWindow().getDecorView().post( new Runnable()
			{
				public final void run()
				{
					onDelayedAdLoad();
				}
			} );
		}
	}

	protected void setToolbarTitle( int stringRes )
	{
		setTitle( stringRes );
	}

	/**
	 * The base adds no items of its own; the inflater and the flag are the subclass's.
	 */
	protected boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean flag )
	{
		return super.onCreateOptionsMenu( menu );
	}

	protected void onDelayedAdLoad()
	{
	}

	protected abstract void setContentView();

	protected abstract void onToolbarSwatchReady( int defaultForegroundColor, int primaryColor );

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
