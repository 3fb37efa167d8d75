/*
 * Serializable user record that is built from backend JSON, merged with newer records through
 * update, and compared by user id. getName derives a display name from whichever name fields are
 * filled. toString returns that name, so array-based adapters show it, and getProfileCompletion
 * scores five profile fields. Roster membership is not stored here; it is read from the
 * application's shared friendIds collection under that collection's lock.
 */
package com.elnetec.model;

import android.text.TextUtils;

import com.elnetec.ElneTecApplication;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A user of the chat app: the signed-in account or another user (friend, search result, member).
 * The user id is the XMPP local part; the jid is that id at the app's XMPP domain.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Appended to a user id when a record arrives without its own jid.
     */
    public static final String XMPP_DOMAIN = "messenger.example";

    private String userId;
    private String jid;
    private String contactId;
    private String phone;
    private String firstName;
    private String lastName;
    private String name;
    private String avatar;
    private String status;
    /**
     * Never filled by fromJson or copied by update; only setPassword sets it.
     */
    private String password;
    private String token;
    private String language;
    private String accent;
    private String country;
    private boolean followed;
    private boolean canFollow = true;
    /**
     * Both are set to true for every record parsed by fromJson.
     */
    private boolean loaded;
    private boolean synced;

    public Contact() {
    }

    /** A user as the backend sends it (see the user records of the REST backend). */
    public static Contact fromJson(JSONObject json) {
        Contact contact = new Contact();
        // The id comes from user_id, else id, else username, else an empty string.
        contact.userId = json.optString("user_id", json.optString("id", json.optString("username", "")));
        // Without a jid key, the jid is built as userId@XMPP_DOMAIN, so u7 becomes u7@ followed by
        // the domain. With no user id either, the jid is empty.
        contact.jid = json.optString("jid", TextUtils.isEmpty(contact.userId) ? "" : contact.userId + "@" + XMPP_DOMAIN);
        // Defaults to the user id when the record has no contact_id.
        contact.contactId = json.optString("contact_id", contact.userId);
        contact.phone = json.optString("phone", "");
        contact.firstName = json.optString("first_name", "");
        contact.lastName = json.optString("last_name", "");
        contact.name = json.optString("name", "");
        // No avatar is null (not ""), which the screens test for before loading a picture.
        contact.avatar = TextUtils.isEmpty(json.optString("avatar", "")) ? null : json.optString("avatar");
        contact.status = json.optString("status", "");
        contact.token = json.optString("token", "");
        contact.language = json.optString("language", "");
        contact.accent = json.optString("accent", "");
        contact.country = json.optString("country", "");
        contact.followed = json.optBoolean("followed", false);
        // A missing can_follow means following is allowed.
        contact.canFollow = json.optBoolean("can_follow", true);
        contact.loaded = true;
        contact.synced = true;
        return contact;
    }

    /** Copies the profile fields of another record of the same user into this one. */
    public void update(Contact other) {
        if (other == null) {
            return;
        }
        // Only non-empty strings are copied, so a partial record, say one holding just a new
        // status, keeps the known name, phone and avatar. The password is never copied.
        if (!TextUtils.isEmpty(other.userId)) userId = other.userId;
        if (!TextUtils.isEmpty(other.jid)) jid = other.jid;
        if (!TextUtils.isEmpty(other.contactId)) contactId = other.contactId;
        if (!TextUtils.isEmpty(other.phone)) phone = other.phone;
        if (!TextUtils.isEmpty(other.firstName)) firstName = other.firstName;
        if (!TextUtils.isEmpty(other.lastName)) lastName = other.lastName;
        if (!TextUtils.isEmpty(other.name)) name = other.name;
        if (!TextUtils.isEmpty(other.avatar)) avatar = other.avatar;
        if (!TextUtils.isEmpty(other.status)) status = other.status;
        if (!TextUtils.isEmpty(other.token)) token = other.token;
        if (!TextUtils.isEmpty(other.language)) language = other.language;
        if (!TextUtils.isEmpty(other.accent)) accent = other.accent;
        if (!TextUtils.isEmpty(other.country)) country = other.country;
        // The follow flags are always taken from the other record, even when it only carries their
        // defaults (followed false, canFollow true).
        followed = other.followed;
        canFollow = other.canFollow;
        // loaded and synced only ever turn on: true in either record keeps them true.
        loaded = loaded || other.loaded;
        synced = synced || other.synced;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getContactId() {
        return contactId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** The shown name: the stored name, else "first last", else the user id. */
    public String getName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // Missing parts become empty and the joined result is trimmed. First name Ann with no last
        // name gives Ann, and no names at all fall back to the user id, which may itself be null.
        String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return full.isEmpty() ? userId : full;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAccent() {
        return accent;
    }

    public void setAccent(String accent) {
        this.accent = accent;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /** How much of the profile is filled in, in percent: first and last name, avatar, language, country. */
    public int getProfileCompletion() {
        String[] fields = {firstName, lastName, avatar, language, country};
        int filled = 0;
        for (String field : fields) {
            if (!TextUtils.isEmpty(field)) {
                filled++;
            }
        }
        // Each filled field is worth 20 points: three of five filled gives 3 * 100 / 5 = 60. The
        // result is always between 0 and 100, in steps of 20.
        return filled * 100 / fields.length;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public boolean canFollow() {
        return canFollow;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isSynced() {
        return synced;
    }

    /** Whether the user is a friend (in the roster): the app keeps friends in ElneTecApplication.friendIds. */
    public boolean isInRoster() {
        // Locks the shared friendIds collection, so the check never overlaps with another thread
        // that edits it under the same lock. A null user id is never a friend.
        synchronized (ElneTecApplication.friendIds) {
            return userId != null && ElneTecApplication.friendIds.contains(userId);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) o;
        // When this record has a user id, only the ids are compared. When both ids are null, equal
        // jids (or two null jids) decide. A record with an id never equals one without.
        return userId != null ? userId.equals(other.userId) : other.userId == null && TextUtils.equals(jid, other.jid);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares first, so equal records hash alike.
        return userId != null ? userId.hashCode() : (jid != null ? jid.hashCode() : 0);
    }

    @Override
    public String toString() {
        return getName();
    }
}
