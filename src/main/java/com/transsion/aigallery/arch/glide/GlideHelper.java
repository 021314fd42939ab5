package com.transsion.aigallery.arch.glide;

import com.bumptech.glide.RequestBuilder;

/** Options shared by the gallery's image loads. */
public class GlideHelper {
    /** Covers are shown at once, without a cross-fade on each rebind. */
    public static <T> RequestBuilder<T> configure(RequestBuilder<T> builder) {
        return builder.dontAnimate();
    }
}
