/*
 * Holds a language code, a display name and an accent code, built either directly or from an
 * accent's JSON. toString returns the name, so the object shows as is wherever it is turned into
 * text.
 */
package com.elnetec.models;

import org.json.JSONObject;

import java.io.Serializable;

/** A language or one accent of a language: its code, the shown name and the accent code. */
public class LanguageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String name;
    private String accent;

    public LanguageInfo(String code, String name) {
        this.code = code;
        this.name = name;
        // When no accent is given, the accent is the same as the code.
        this.accent = code;
    }

    /** An accent as the backend sends it: {accent, code, name}. */
    public static LanguageInfo fromJson(JSONObject json) {
        LanguageInfo info = new LanguageInfo(json.optString("code", ""), json.optString("name", ""));
        // Read after the code so that a missing accent key falls back to the code just parsed.
        info.accent = json.optString("accent", info.code);
        return info;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getAccent() {
        return accent;
    }

    @Override
    public String toString() {
        return name;
    }
}
