/*
 * A RecyclerView that, once detached from its window, swaps its adapter for null, so the adapter
 * is released and its views recycled; the constructors only pass through.
 */
package com.ralrera.rashed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; true also removes and recycles the views already
        // shown.
        this.swapAdapter(null, true);
    }
}
