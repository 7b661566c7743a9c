/*
 * Configures Glide through its module hook so decoded bitmaps prefer the 32-bit ARGB_8888 format;
 * no extra components are registered.
 */
package com.ellavo.mp3suaratokek;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder here.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps only its own default components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
