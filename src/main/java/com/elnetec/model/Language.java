/*
 * Holds a language read from backend JSON, with its accents parsed by LanguageInfo.fromJson.
 * fromJson builds the object through the name constructor and then fills in the code and the
 * accent list. Equality and hashing go by code, so lists and sets treat two entries with the same
 * non-empty code as one.
 */
package com.elnetec.model;

import com.elnetec.models.LanguageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A language the app offers, with its accents (spoken variants). */
public class Language implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    private final List<LanguageInfo> accents = new ArrayList<>();

    public Language(String name) {
        this.name = name;
        this.code = "";
    }

    /** A language as the backend sends it: {code, name, accents: [{accent, code, name}]}. */
    public static Language fromJson(JSONObject json) {
        Language language = new Language(json.optString("name", ""));
        language.code = json.optString("code", "");
        JSONArray items = json.optJSONArray("accents");
        // A missing accents array leaves the list empty, and entries that are not objects are
        // skipped.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject accent = items.optJSONObject(i);
            if (accent != null) {
                language.accents.add(LanguageInfo.fromJson(accent));
            }
        }
        return language;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<LanguageInfo> getAccents() {
        return accents;
    }

    @Override
    public boolean equals(Object o) {
        // A language whose code is empty or null equals no object, itself included, so name-only
        // languages from the constructor never match.
        return o instanceof Language && code != null && !code.isEmpty() && code.equals(((Language) o).code);
    }

    @Override
    public int hashCode() {
        // Equal codes give equal hashes, which keeps this consistent with equals.
        return code != null ? code.hashCode() : 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
