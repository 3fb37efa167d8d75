/*
 * Stores the backend's language list and the accents of each language in two provider tables.
 * saveLanguages builds all rows in memory first, then empties both tables and bulk-inserts the new
 * rows, so older languages and accents do not survive a save. queryLanguages returns a raw cursor
 * over code and name for a set of codes, which the caller must close.
 */
package com.elnetec.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elnetec.db.ContentProviderDB;
import com.elnetec.model.Language;
import com.elnetec.models.LanguageInfo;

import java.util.List;

/**
 * The languages and accents the backend offers, kept in the "languages" and "accent" tables of the
 * app's content provider.
 */
public class LanguageStore {

    private static final Uri LANGUAGES = Uri.withAppendedPath(ContentProviderDB.CONTENT_URI, "languages");
    private static final Uri ACCENTS = Uri.withAppendedPath(ContentProviderDB.CONTENT_URI, "accent");

    private static LanguageStore instance;

    private final ContentResolver resolver;

    private LanguageStore(Context context) {
        resolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * Synchronized so concurrent first calls still share one instance; the first caller's context
     * is used.
     */
    public static synchronized LanguageStore get(Context context) {
        if (instance == null) {
            instance = new LanguageStore(context);
        }
        return instance;
    }

    /** Replaces the stored languages and their accents. */
    public void saveLanguages(List<Language> languages) {
        // Two passes: the first builds the language rows and counts accents so the accent array
        // can be sized exactly. With two languages of 3 and 0 accents this makes 2 language rows
        // and 3 accent rows.
        ContentValues[] rows = new ContentValues[languages.size()];
        int accentCount = 0;
        for (int i = 0; i < languages.size(); i++) {
            Language language = languages.get(i);
            rows[i] = new ContentValues();
            // The language code fills id, code and mobile_language_code alike.
            rows[i].put("id", language.getCode());
            rows[i].put("code", language.getCode());
            rows[i].put("name", language.getName());
            rows[i].put("mobile_language_code", language.getCode());
            accentCount += language.getAccents().size();
        }
        ContentValues[] accents = new ContentValues[accentCount];
        int n = 0;
        for (Language language : languages) {
            for (LanguageInfo accent : language.getAccents()) {
                accents[n] = new ContentValues();
                accents[n].put("code", accent.getAccent());
                accents[n].put("name", accent.getName());
                // Each accent row points back to its language by the language code, which is also
                // that language's id.
                accents[n].put("language_id", language.getCode());
                n++;
            }
        }
        // Both tables are emptied before the new rows go in, so the result is exactly the given
        // list.
        resolver.delete(LANGUAGES, null, null);
        resolver.delete(ACCENTS, null, null);
        resolver.bulkInsert(LANGUAGES, rows);
        resolver.bulkInsert(ACCENTS, accents);
    }

    /** The number of stored languages. */
    public int getCount() {
        // Only the id column is fetched, as only the row count is needed; the cursor is closed in
        // finally.
        Cursor cursor = resolver.query(LANGUAGES, new String[]{"id"}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** The stored languages (columns code, name) whose code is one of the given codes, by name. */
    public Cursor queryLanguages(String[] codes) {
        if (codes == null || codes.length == 0) {
            // An empty or null code list still returns a cursor with the same columns, but the
            // always-false selection yields no rows.
            return resolver.query(LANGUAGES, new String[]{"code", "name"}, "1 = 0", null, "name");
        }
        // One placeholder per code: {"en", "fr"} gives "code IN (?,?)" with the codes bound as
        // arguments.
        StringBuilder selection = new StringBuilder("code IN (");
        for (int i = 0; i < codes.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        selection.append(")");
        return resolver.query(LANGUAGES, new String[]{"code", "name"}, selection.toString(), codes, "name");
    }

    public void clear() {
        resolver.delete(LANGUAGES, null, null);
        resolver.delete(ACCENTS, null, null);
    }
}
