/*
 * Glide module that makes Glide prefer ARGB_8888 bitmaps, keeping alpha and full colour at more
 * memory per pixel.
 */
package com.ralrera.rashed;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Adds or replaces no Glide components.
     */
    @Override
    public void registerComponents(final Context context, final Glide glide) {
    }
}
