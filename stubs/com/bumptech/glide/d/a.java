/*
 * Stand-in for the obfuscated Glide module interface `com.bumptech.glide.d.a`, which no registry
 * serves: a module applies its options to the builder.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
