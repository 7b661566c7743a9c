package com.ellavo.mp3suaratokek;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Bitmaps are decoded as ARGB_8888, keeping full colour and alpha at four bytes per pixel.
     */
    @Override
    public final void a(f_2 builder) {
        // Apply options to the builder here.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
