package com.elnetec.screens.fragments;

import android.text.TextUtils;

import com.elnetec.model.Contact;

/**
 * Display helpers shared by the list pages of the main screens.
 */
final class ContactRows {

    private ContactRows() {
    }

    /** "First Last" when the contact has a name, else its user id. */
    static String displayName(Contact contact) {
        String first = contact.getFirstName() != null ? contact.getFirstName() : "";
        String last = contact.getLastName() != null ? contact.getLastName() : "";
        String name = (first + " " + last).trim();
        return TextUtils.isEmpty(name) ? String.valueOf(contact.getUserId()) : name;
    }
}
