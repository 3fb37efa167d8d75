/*
 * Extends Contact for the profile screens and exposes the contact's language as the code used to
 * look up the app's language settings.
 */
package com.elnetec.model;

/**
 * A user as the DoTweet profile screens show them: a Contact with the region of their language.
 */
public class UserProfile extends Contact {

    private static final long serialVersionUID = 1L;

    public UserProfile() {
    }

    /** The language code, the key of the app's language settings map. */
    public String getLanguageCode() {
        return getLanguage();
    }
}
