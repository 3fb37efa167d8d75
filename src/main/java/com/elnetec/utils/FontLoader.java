/*
 * Caches typefaces in a static map keyed by asset path, so each font file is read from assets once
 * per process. The method lock guards the unsynchronized HashMap across threads.
 */
package com.elnetec.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets, once per path.
 */
public final class FontLoader {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private FontLoader() {
    }

    /** The typeface of the asset path, e.g. "fonts/Roboto-Thin.ttf". */
    public static synchronized Typeface load(Context context, String assetPath) {
        // The first call for a path stores its typeface; later calls, with any Context, return
        // that same object.
        Typeface typeface = CACHE.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            CACHE.put(assetPath, typeface);
        }
        return typeface;
    }
}
