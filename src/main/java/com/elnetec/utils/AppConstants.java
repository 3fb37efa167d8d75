/*
 * Builds fixed lookup tables once, when the class loads. Both language maps are filled in one pass
 * over a shared table, so they always have the same keys in the same order. All three maps are
 * wrapped unmodifiable after filling, and a put on them throws UnsupportedOperationException.
 * Their LinkedHashMap order keeps the source order when callers iterate, for example to build a
 * picker list.
 */
package com.elnetec.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fixed tables of the chat app: the subscription products, the languages of instant translation
 * with their speech-recognition locales, and the input languages that have a custom keyboard.
 */
public final class AppConstants {

    /** A subscription product of the store; its id is the store's product id (SKU). */
    public static final class Product {
        private final String id;

        public Product(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /** The subscription products; the first is the one the paywall sells. */
    public static final Product[] products = {
            new Product("premium_monthly")
    };

    /** Instant-translation languages: ISO code -> English name. */
    public static final Map<String, String> languageCodes;

    /** Speech recognition locale of each instant-translation language: ISO code -> locale. */
    public static final Map<String, String> speechLocales;

    /** Input languages typed with the app's own keyboard: code -> English name. */
    public static final Map<String, String> CUSTOM_INPUT_LANGUAGES;

    static {
        // Each row is code, English name and speech locale, so a name and its locale are always
        // stored under the same key.
        String[][] table = {
                {"en", "English", "en-US"},
                {"zh-CN", "Chinese (Simplified)", "zh-CN"},
                {"zh-TW", "Chinese (Traditional)", "zh-TW"},
                {"ja", "Japanese", "ja-JP"},
                {"ko", "Korean", "ko-KR"},
                {"vi", "Vietnamese", "vi-VN"},
                {"th", "Thai", "th-TH"},
                {"id", "Indonesian", "id-ID"},
                {"fr", "French", "fr-FR"},
                {"de", "German", "de-DE"},
                {"es", "Spanish", "es-ES"},
                {"it", "Italian", "it-IT"},
                {"pt", "Portuguese", "pt-BR"},
                {"ru", "Russian", "ru-RU"},
                {"ar", "Arabic", "ar-EG"},
                {"hi", "Hindi", "hi-IN"},
        };
        // LinkedHashMap keeps row order, so iterating languageCodes gives English first and Hindi
        // last.
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, String> locales = new LinkedHashMap<>();
        // A duplicate code in the table would overwrite the earlier name and locale, and the key
        // would keep its first position in the order.
        for (String[] row : table) {
            names.put(row[0], row[1]);
            locales.put(row[0], row[2]);
        }
        // The maps are wrapped only after the loop, so they are complete before any other class
        // can read the static fields.
        languageCodes = Collections.unmodifiableMap(names);
        speechLocales = Collections.unmodifiableMap(locales);

        // These codes have no speech locale and are kept out of the instant-translation maps.
        Map<String, String> custom = new LinkedHashMap<>();
        custom.put("km", "Khmer");
        custom.put("lo", "Lao");
        custom.put("my", "Burmese");
        CUSTOM_INPUT_LANGUAGES = Collections.unmodifiableMap(custom);
    }

    private AppConstants() {
    }
}
