package com.pribenix.singgasong.photo.jattdiclip2;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format is changed here; every other builder setting stays as it is.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer 32-bit ARGB_8888 bitmaps
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
