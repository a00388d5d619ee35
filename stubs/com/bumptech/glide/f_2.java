/*
 * Stand-in for the obfuscated Glide builder `com.bumptech.glide.f_2`, which no registry serves.
 * It only carries the decode format; DecodeFormat is Glide 3.7.0's own.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
