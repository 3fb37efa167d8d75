package com.elnetec.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The app's image loader: the shared Picasso instance.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static Picasso with(Context context) {
        return Picasso.get();
    }
}
