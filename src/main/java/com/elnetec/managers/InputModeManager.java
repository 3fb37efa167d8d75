/*
 * Lazily created, process-wide reader of per-partner input modes, holding one preferences object.
 */
package com.elnetec.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat input mode chosen for each conversation partner, kept in the private preferences file
 * "presence". A partner without a stored mode uses the system keyboard (MODE_DEFAULT).
 */
public class InputModeManager {

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_CUSTOM_INPUT = 1;

    private static final String PREFS_NAME = "presence";
    private static final String KEY_MODE_PREFIX = "mode_";

    private static InputModeManager instance;

    private final SharedPreferences prefs;

    private InputModeManager(Context context) {
        // Only the application context is kept, so the static instance holds no reference to the
        // component that first asked for it.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized InputModeManager getInstance(Context context) {
        if (instance == null) {
            instance = new InputModeManager(context);
        }
        return instance;
    }

    /** The input mode for chats with the user. */
    public int getMode(String userId) {
        // The key is the prefix plus the id, so user bob reads the key mode_bob. Any stored int is
        // returned unchanged, and a missing key gives MODE_DEFAULT.
        return prefs.getInt(KEY_MODE_PREFIX + userId, MODE_DEFAULT);
    }
}
