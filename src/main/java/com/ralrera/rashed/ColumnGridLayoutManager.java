/*
 * Adjusts a GridLayoutManager's column count so that in landscape the columns are about as wide as
 * the screen width divided by the given count; other orientations keep the count unchanged. The
 * count is worked out on attach, and if the RecyclerView has no width yet, it is worked out again
 * once through a one-shot global layout listener. The RecyclerView is held weakly and cleared on
 * detach.
 */
package com.ralrera.rashed;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Mirrors the current span count, kept in sync by the setSpanCount override, including counts
	 * this class computed.
	 */
	protected int spanCount;
	/**
	 * Starts as an empty reference so get() returns null before attach instead of throwing.
	 */
	protected WeakReference<RecyclerView> recyclerRef;
	
	
	public ColumnGridLayoutManager(final Context context, final int spanCount)
	{
		super(context, spanCount);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	
	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
			
		
		public GlobalLayoutListener(final RecyclerView view)
		{
			this.recyclerView = view;
		}
		
		
		/**
		 * The listener removes itself first so it runs only once; the older remove method is
		 * needed below JELLY_BEAN, where removeOnGlobalLayoutListener does not exist.
		 */
		@Override public final void onGlobalLayout()
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}
	
	
	protected final int computeSpanCount(final int spanCount)
	{
        int ret = spanCount;
		final RecyclerView recycler = recyclerRef.get();
		final Context context;
		if (recycler == null)
			ret = spanCount;
		else if (recycler.getWidth() == 0)
		{
			ret = spanCount;
			// Width not known yet; recompute once layout has happened
			final ViewTreeObserver observer = recycler.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new GlobalLayoutListener(recycler));
		}
		else if (ScreenUtils.isLandscape(context = recycler.getContext()))
		{
			// Tries up to 8 more columns. Example: count 2 and screen width 1080 give target 540;
			// with availWidth 1800, i=2 gives diff 360, i=3 gives 60, and i=4 gives 90, which is
			// above 60, so the loop stops and picks 3.
			final int maxSpanCount = spanCount + 8;
			final int availWidth = recycler.getWidth();
			int bestSpanCount = spanCount;
			final int targetWidth = ScreenUtils.getScreenWidth(context) / spanCount;
			int bestDiff = Integer.MAX_VALUE;
			int prevDiff = Integer.MAX_VALUE;
			
			// Pick the span count whose column width is closest to the target width
			for(int i=spanCount; i<=maxSpanCount; i++)
			{
				final int width = availWidth/i;
				int diff = Math.abs(width - targetWidth);
				if(diff < bestDiff)
				{
					bestDiff = diff;
					bestSpanCount = i;
				}
				else if(diff > prevDiff)
					break;
				
				prevDiff = diff;
			}
			
			ret = bestSpanCount;
		}
		else
		{
            ret = spanCount;
		}
		
		return ret;
	}

	
	@Override public void onAttachedToWindow(final RecyclerView recycler)
	{
		super.onAttachedToWindow(recycler);
		// Stored before computing because computeSpanCount reads the width from this reference.
		recyclerRef = new WeakReference<RecyclerView>(recycler);
		setSpanCount(computeSpanCount(spanCount));
	}
	
	
	@Override public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	
	}
	
	
	@Override public void setSpanCount(final int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
