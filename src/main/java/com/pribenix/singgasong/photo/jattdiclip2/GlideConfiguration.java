/*
 * A Glide module that asks Glide to decode images as ARGB_8888 bitmaps where it can, and registers
 * no extra components.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer 32-bit ARGB_8888 bitmaps
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps only its own registered components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
