/*
 * Returns the process-wide Picasso instance. When Picasso's own startup has not run, it builds an
 * instance from the application context and registers it as the singleton.
 */
package com.elnetec.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The app's image loader: the shared Picasso instance.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    /**
     * The method is synchronized so two threads cannot both reach setSingletonInstance, which
     * throws IllegalStateException once an instance exists.
     */
    public static synchronized Picasso with(Context context) {
        try {
            return Picasso.get();
        } catch (IllegalStateException notStarted) {
            // Picasso.get() needs its PicassoProvider to have started, which a host that creates
            // providers only on first use (Robolectric) has not done: build the shared instance here.
            Picasso picasso = new Picasso.Builder(context.getApplicationContext()).build();
            // After registration, any later Picasso.get() call elsewhere returns this same
            // instance.
            Picasso.setSingletonInstance(picasso);
            return picasso;
        }
    }
}
