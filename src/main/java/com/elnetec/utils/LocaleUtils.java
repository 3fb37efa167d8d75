/*
 * Reads the JVM default locale on every call, so formats follow whatever default was set most
 * recently.
 */
package com.elnetec.utils;

import java.util.Locale;

/**
 * The app's current locale (set from the session language when a screen starts) and locale
 * dependent formats.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /** Seconds as "m:ss", e.g. 75 -> "1:15". */
    public static String formatTime(long seconds) {
        // Minutes are not wrapped into hours, so 3725 gives '62:05'.
        return String.format(getLocale(), "%d:%02d", seconds / 60, seconds % 60);
    }
}
