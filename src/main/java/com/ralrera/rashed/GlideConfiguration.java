package com.ralrera.rashed;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(final f_2 builder) {
        // PREFER_ARGB_8888 asks for four bytes per pixel with full alpha rather than a smaller
        // format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
