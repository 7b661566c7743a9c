// Stand-in: Glide's builder (GlideBuilder) under the name the app's code calls it.
// No served Glide has this name; g is the decode format the builder's Glide will use.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
