/*
 * Keeps the app's known users in the provider's user table, with an in-memory list mirroring it.
 * load fills that list, getAll loads it on first use and hands out copies, save writes a row and
 * updates the list only once it exists, and clear empties both table and list. findContact always
 * reads the table, not the list. All public methods are synchronized on the singleton, so the list
 * is never read while another thread replaces it.
 */
package com.elnetec.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.elnetec.db.ContentProviderDB;
import com.elnetec.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * The users the app knows (the signed-in account and the people around it), kept in the "user"
 * table of the app's content provider and mirrored in memory after load().
 */
public class ContactStore {

    private static final Uri USERS = Uri.withAppendedPath(ContentProviderDB.CONTENT_URI, "user");

    private static ContactStore instance;

    private final ContentResolver resolver;
    /**
     * Null until load runs and again after clear; null means not loaded yet, while an empty list
     * means loaded with no users.
     */
    private List<Contact> contacts;

    private ContactStore(Context context) {
        resolver = context.getApplicationContext().getContentResolver();
    }

    public static synchronized ContactStore getInstance(Context context) {
        if (instance == null) {
            instance = new ContactStore(context);
        }
        return instance;
    }

    /** Reads every stored user into memory. */
    public synchronized void load() {
        List<Contact> list = new ArrayList<>();
        // Sorted by first name, then last name, so the list comes out in that order.
        Cursor cursor = resolver.query(USERS, null, null, null, "firstName, lastName");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        // Assigned only after the cursor is fully read, so a failing read leaves the earlier list
        // in place.
        contacts = list;
    }

    /** Every stored user (loaded on first use). */
    public synchronized List<Contact> getAll() {
        if (contacts == null) {
            load();
        }
        // A copy, so callers can change the returned list without touching the cache.
        return new ArrayList<>(contacts);
    }

    /** The stored user with this jid (or user id), or null. */
    public synchronized Contact findContact(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        // Strips everything from the first @: "alice@host" becomes "alice", and a bare user id is
        // used as given.
        String userId = jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid;
        Cursor cursor = resolver.query(USERS, null, "username = ?", new String[]{userId}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is mapped; null when no row matches.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Inserts or replaces the user (keyed by user id). */
    public synchronized void save(Contact contact) {
        // The user id is the row key, so a contact without one is not written.
        if (contact == null || TextUtils.isEmpty(contact.getUserId())) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("username", contact.getUserId());
        values.put("phone", contact.getPhone());
        values.put("firstName", contact.getFirstName());
        values.put("lastName", contact.getLastName());
        values.put("languageCode", contact.getLanguage());
        values.put("accent", contact.getAccent());
        values.put("countryName", contact.getCountry());
        values.put("avatar", contact.getAvatar());
        values.put("is_updated", contact.isLoaded() ? 1 : 0);
        resolver.insert(USERS, values);
        // The cache is only touched when already loaded; otherwise the next getAll reads the new
        // row from the table. remove drops an entry equal to it by Contact's equals, then the
        // contact is appended at the end, so the list's name order is not kept after saves.
        if (contacts != null) {
            contacts.remove(contact);
            contacts.add(contact);
        }
    }

    /** Removes every stored user. */
    public synchronized void clear() {
        resolver.delete(USERS, null, null);
        // Nulling the cache makes the next getAll reload from the now empty table.
        contacts = null;
    }

    private static Contact fromCursor(Cursor cursor) {
        Contact contact = new Contact();
        String userId = cursor.getString(cursor.getColumnIndexOrThrow("username"));
        contact.setUserId(userId);
        // The jid is rebuilt from the stored user id and the fixed domain, since only the user id
        // is stored.
        contact.setJid(userId + "@" + Contact.XMPP_DOMAIN);
        contact.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
        contact.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow("firstName")));
        contact.setLastName(cursor.getString(cursor.getColumnIndexOrThrow("lastName")));
        contact.setLanguage(cursor.getString(cursor.getColumnIndexOrThrow("languageCode")));
        contact.setAccent(cursor.getString(cursor.getColumnIndexOrThrow("accent")));
        contact.setCountry(cursor.getString(cursor.getColumnIndexOrThrow("countryName")));
        contact.setAvatar(cursor.getString(cursor.getColumnIndexOrThrow("avatar")));
        // is_updated is stored as 1 or 0; any other stored value reads as false.
        contact.setLoaded(cursor.getInt(cursor.getColumnIndexOrThrow("is_updated")) == 1);
        return contact;
    }
}
