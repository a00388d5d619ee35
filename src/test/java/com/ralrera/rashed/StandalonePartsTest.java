/*
 * Tests parts that need only Robolectric's Application or a bare Activity: the decode format the
 * Glide configuration picks, ColumnGridLayoutManager's span count in landscape and portrait,
 * CustomCheckboxPreference's wrapping title, DetachingRecyclerView dropping its adapter, and the
 * market link for each MarketHelper.Store. MarketHelper.store and alternateMarketUriFormat are
 * static, so resetStore puts them back after each test; otherwise a store chosen in one test would
 * carry into the next.
 */
package com.ralrera.rashed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The parts of the first commit that need nothing else: Glide options, the grid, the views, the market link. */
@RunWith(RobolectricTestRunner.class)
public class StandalonePartsTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Read when the test instance is created, before any test changes it, so resetStore can
	 * restore it.
	 */
	private final String alternateFormat = MarketHelper.alternateMarketUriFormat;

	@After
	public void resetStore()
	{
		MarketHelper.store = MarketHelper.Store.GOOGLE_PLAY;
		MarketHelper.alternateMarketUriFormat = alternateFormat;
	}

	@Test
	public void glideModulePrefersArgb8888()
	{
		// A one-element array lets the anonymous subclass record the format.
		final DecodeFormat[] chosen = new DecodeFormat[1];
		GlideBuilder builder = new GlideBuilder( app )
		{
			@Override
			public GlideBuilder setDecodeFormat( DecodeFormat format )
			{
				chosen[0] = format;
				// Still delegates, so the builder ends up configured as usual.
				return super.setDecodeFormat( format );
			}
		};
		new GlideConfiguration().applyOptions( app, builder );
		assertEquals( DecodeFormat.PREFER_ARGB_8888, chosen[0] );
	}

	/** Screen 800 px wide, 2 spans: a 1600 px grid gets the span count whose column is closest to 400 px. */
	private int spansAfterLayout()
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		FrameLayout frame = new FrameLayout( activity );
		activity.setContentView( frame );
		RecyclerView recycler = new RecyclerView( activity );
		// The grid is 1600 px wide inside the frame, twice the 800 px screen width in landscape.
		frame.addView( recycler, new FrameLayout.LayoutParams( 1600, ViewGroup.LayoutParams.MATCH_PARENT ) );
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager( activity, 2 );
		recycler.setLayoutManager( manager );
		assertEquals( "width 0: unchanged until layout", 2, manager.getSpanCount() );
		// Idling lets the pending layout run, which is when the manager can see a width.
		shadowOf( Looper.getMainLooper() ).idle();
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void gridPicksColumnsInLandscapeAfterLayout()
	{
		// 1600 / 4 = 400 px per column, which is the target column width, so landscape gets 4.
		assertEquals( 4, spansAfterLayout() );
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-port-mdpi")
	public void gridKeepsSpanCountInPortrait()
	{
		// In portrait the manager keeps the span count it was given.
		assertEquals( 2, spansAfterLayout() );
	}

	@Test
	public void checkboxPreferenceTitleWraps()
	{
		LinearLayout row = new LinearLayout( app );
		TextView title = new TextView( app );
		// The id lets the preference find this view; single-line is set first, so maxLines above 1
		// shows that the binding changed it.
		title.setId( android.R.id.title );
		title.setSingleLine( true );
		row.addView( title );
		new CustomCheckboxPreference( app ).onBindViewHolder( android.support.v7.preference.PreferenceViewHolder.createInstanceForTests( row ) );
		assertTrue( title.getMaxLines() > 1 );
	}

	@Test
	public void recyclerViewDropsAdapterWhenDetached()
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		FrameLayout frame = new FrameLayout( activity );
		activity.setContentView( frame );
		DetachingRecyclerView recycler = new DetachingRecyclerView( activity );
		recycler.setAdapter( new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int type ) { return null; }
			public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) { }
			// With no items, onCreateViewHolder is never called.
			public int getItemCount() { return 0; }
		} );
		frame.addView( recycler );
		// Removing the view detaches it from the window, which is when the adapter should be
		// dropped.
		frame.removeView( recycler );
		assertNull( recycler.getAdapter() );
	}

	private String openedUri()
	{
		// Each call takes the next started activity off the queue, or gives null when none was
		// started.
		Intent intent = shadowOf( app ).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	private static void handles( Context context, String uri )
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "store.Main";
		// With checkActivities(true), starting an activity that no ResolveInfo handles throws
		// instead of being recorded, so this decides which link can open.
		shadowOf( context.getPackageManager() ).addResolveInfoForIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) ), info );
	}

	@Test
	public void googlePlayOpensMarketOrFallsBackToWeb()
	{
		shadowOf( app ).checkActivities( true );
		handles( app, "http://play.google.com/store/apps/details?id=com.ralrera.rashed" );
		new Googleplay_1608323324_f9e854e818().runIntent( app );
		// With only the web page handled, the web link is opened.
		assertEquals( "http://play.google.com/store/apps/details?id=com.ralrera.rashed", openedUri() );

		handles( app, "market://details?id=com.ralrera.rashed" );
		new Googleplay_1608323324_f9e854e818().runIntent( app );
		// Once the market: scheme is handled too, it is preferred. Each runIntent logs one
		// EventTracker entry, giving 2.
		assertEquals( "market://details?id=com.ralrera.rashed", openedUri() );
		assertEquals( 2, ShadowLog.getLogsForTag( "EventTracker" ).size() );
	}

	@Test
	public void amazonNeedsAnAppId()
	{
		MarketHelper.store = MarketHelper.Store.AMAZON;
		// Without checkActivities, any intent counts as started; the id in the link is the app's
		// package.
		new Googleplay_1608323324_f9e854e818().runIntent( app );
		assertEquals( "amzn://apps/com.ralrera.rashed", openedUri() );

		Context noAppId = new ContextWrapper( app )
		{
			// Returning this from getApplicationContext keeps the changed resources in use when
			// the code asks for the application context.
			@Override public Context getApplicationContext() { return this; }

			@Override public Resources getResources()
			{
				Resources r = app.getResources();
				return new Resources( r.getAssets(), r.getDisplayMetrics(), r.getConfiguration() )
				{
					@Override public String getString( int id )
					{
						// The sublink becomes a developer page, so the Store.AMAZON link has no
						// app id to use.
						return id == R.string.Googleplay_1608323324_f9e854e818_sublink ? "developer?name=Rashed" : super.getString( id );
					}
				};
			}
		};
		new Googleplay_1608323324_f9e854e818().runIntent( noAppId );
		assertNull( openedUri() );
		assertEquals( app.getString( R.string.unable_to_open_market_link ), ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void alternateMarketOpensItsOwnPage()
	{
		MarketHelper.store = MarketHelper.Store.ALTERNATE;
		// %s is filled with the package name.
		MarketHelper.alternateMarketUriFormat = "appmarket://details?id=%s";
		new Googleplay_1608323324_f9e854e818().runIntent( app );
		assertEquals( "appmarket://details?id=com.ralrera.rashed", openedUri() );
	}
}
