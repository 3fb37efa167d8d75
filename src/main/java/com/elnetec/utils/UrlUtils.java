package com.elnetec.utils;

/**
 * Addresses of the images the chat screens show.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** The flag image of a language code, from the app's assets (flags/<code>.png). */
    public static String flagUrl(String languageCode) {
        return "file:///android_asset/flags/" + languageCode + ".png";
    }
}
