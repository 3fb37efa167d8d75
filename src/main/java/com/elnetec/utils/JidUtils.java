/*
 * String helpers for XMPP addresses of the form local@domain/resource, plus helpers for names and
 * phone numbers. The JID helpers all cut at the first '/' and then the first '@', so they agree on
 * which part is which. Every JID helper returns null for null, while the text helpers return an
 * empty string.
 */
package com.elnetec.utils;

import android.text.TextUtils;

import com.elnetec.models.Country;

import java.text.Normalizer;

/**
 * XMPP addresses of the chat app (domain messenger.example) and text helpers for names and
 * phone numbers. A user's id is the local part of the user's JID.
 */
public final class JidUtils {

    public static final String DOMAIN = "messenger.example";

    private JidUtils() {
    }

    /** The bare JID of a user id, or of a JID (its resource dropped). */
    public static String toJid(String user) {
        if (user == null) {
            return null;
        }
        String bare = toBareJid(user);
        // 'alice' becomes 'alice@' followed by DOMAIN, and 'bob@host/phone' becomes 'bob@host'. An
        // id that already contains '@' keeps its own domain.
        return bare.indexOf('@') >= 0 ? bare : bare + "@" + DOMAIN;
    }

    /** The JID without its resource ("a@d/r" -> "a@d"). */
    public static String toBareJid(String jid) {
        if (jid == null) {
            return null;
        }
        // The cut is at the first slash, so a resource that contains '/' is dropped whole.
        int slash = jid.indexOf('/');
        return slash >= 0 ? jid.substring(0, slash) : jid;
    }

    /** The user id of a JID: its local part ("a@d/r" -> "a"); a plain id is returned as is. */
    public static String getUsername(String jid) {
        if (jid == null) {
            return null;
        }
        String bare = toBareJid(jid);
        // Only the bare part is searched, so an '@' inside a resource is ignored.
        int at = bare.indexOf('@');
        return at >= 0 ? bare.substring(0, at) : bare;
    }

    /** The resource of a full JID (for a room occupant, the nickname), or "" when it has none. */
    public static String getResource(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        // Everything after the first slash is returned, slashes included, so 'room@conf/a/b' gives
        // 'a/b'.
        return slash >= 0 ? jid.substring(slash + 1) : "";
    }

    /** The text without accents, for sorting and matching names ("Émile" -> "Emile"). */
    public static String normalizeName(String text) {
        if (text == null) {
            return "";
        }
        // NFD splits 'É' into 'E' plus a combining accent, and removing \p{M} marks leaves the
        // base letter. A letter with no decomposition, such as 'ø', is kept.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    /**
     * The national number of a phone number typed for the country: digits only, without the
     * country's dial code when the number starts with it, and without leading zeros.
     */
    public static String formatNumber(String phone, Country country) {
        if (phone == null) {
            return "";
        }
        // Both prefix checks trim first; the digit filter below makes trimming unnecessary there.
        boolean international = phone.trim().startsWith("+") || phone.trim().startsWith("00");
        String digits = phone.replaceAll("[^0-9]", "");
        if (phone.trim().startsWith("00")) {
            // '0044 1234' gives the digits '00441234', which become '441234' after the 00 prefix
            // is dropped.
            digits = digits.substring(2);
        }
        String dial = country != null && country.getDialCode() != null
                ? country.getDialCode().replaceAll("[^0-9]", "") : "";
        // The dial code is removed only from numbers written internationally, so a national number
        // that starts with the same digits keeps them. With dial code '+44', input '+44 01234'
        // gives '4401234', then '01234', and finally '1234' once the zeros are stripped.
        if (international && !dial.isEmpty() && digits.startsWith(dial)) {
            digits = digits.substring(dial.length());
        }
        // Leading zeros are stripped last, which also drops a national trunk '0'. A number made
        // only of zeros gives ''.
        while (digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        return digits;
    }

    /** True for an address part that names nothing useful: empty, or only a number. */
    public static boolean isIgnorable(String text) {
        // The whole trimmed text must consist of digits, whitespace, '/' or '-'. For example,
        // '12/3-4' is ignorable and '12B' is not; a blank string also matches.
        return TextUtils.isEmpty(text) || text.trim().matches("[0-9\\s/\\-]*");
    }
}
