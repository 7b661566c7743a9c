// Stand-in: Glide's module interface (GlideModule) under the name the app's code calls it.
// No served Glide has this name; the host hands its builder to a.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
