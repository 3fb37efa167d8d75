/*
 * One lazily created instance wraps the app's private SharedPreferences file, and each getter or
 * setter reads or writes one key of it. Absent strings read as empty and absent ints as 0, while
 * booleans fall back per key: first launch and the call and sound settings default to true. Writes
 * use apply(), which updates memory at once and saves to disk in the background, so a value just
 * set is seen by the next getter. getJid is derived from the stored user name rather than stored
 * itself.
 */
package com.elnetec.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in session and the user's app settings, kept in the private SharedPreferences
 * file "session".
 */
public class SessionManager {

    /**
     * The name of the preferences file; a different name would read a different file and lose
     * sight of every stored value.
     */
    private static final String PREFS_NAME = "session";

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_AVATAR = "user_avatar";
    private static final String KEY_CONTACT_ID = "contact_id";
    private static final String KEY_PHONE = "phone_number";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_RESET_PENDING = "reset_pending";
    private static final String KEY_LOGIN_STATE = "login_state";
    private static final String KEY_SESSION = "session";
    private static final String KEY_STATE = "state";
    private static final String KEY_QUALITY_LEVEL = "quality_level";
    private static final String KEY_SYNC_STATUS = "sync_status";
    private static final String KEY_OPENED_COUNT = "opened_count";
    private static final String KEY_SUBSCRIPTION_STATE = "subscription_state";
    private static final String KEY_ACCOUNT_TYPE = "account_type";
    private static final String KEY_ROLE = "role";
    private static final String KEY_SELECTED_MEMBERS = "selected_members";
    private static final String KEY_GROUP_NAME = "group_name";
    private static final String KEY_GROUP_AVATAR = "group_avatar";
    private static final String KEY_CALL_ENABLED = "call_enabled";
    private static final String KEY_SOUND = "sound_enabled";
    private static final String KEY_IN_CHAT_SOUND = "in_chat_sound_enabled";
    private static final String KEY_SEND_SOUND = "send_sound_enabled";
    private static final String KEY_AUTO_PLAY = "auto_play_enabled";
    private static final String KEY_INPUT_SETTING = "input_setting";
    private static final String KEY_FONT_SIZE = "font_size";

    /**
     * Returned by getLanguage until a language is set.
     */
    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * The domain that getJid appends to the user name.
     */
    private static final String XMPP_DOMAIN = "messenger.example";

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static SessionManager instance;

    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        // Only the preferences are kept; taking them through the application context means the
        // Context passed in, often an activity, is not held.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that two threads calling at once cannot create two instances; the context
     * matters only on the first call.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    private String getString(String key) {
        // Absent keys read as empty, which getJid relies on when it calls isEmpty().
        return prefs.getString(key, "");
    }

    private void putString(String key, String value) {
        // apply() saves to disk asynchronously but updates the in-memory values at once, so a
        // following getter sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // Account

    public String getUserId() {
        return getString(KEY_USER_ID);
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    public String getUsername() {
        return getString(KEY_USER_NAME);
    }

    public void setUserName(String userName) {
        putString(KEY_USER_NAME, userName);
    }

    public void setUserAvatar(String avatar) {
        putString(KEY_USER_AVATAR, avatar);
    }

    public void setContactId(String contactId) {
        putString(KEY_CONTACT_ID, contactId);
    }

    public String getPhoneNumber() {
        return getString(KEY_PHONE);
    }

    public void setPhoneNumber(String phoneNumber) {
        putString(KEY_PHONE, phoneNumber);
    }

    public void setCountryCode(String countryCode) {
        putString(KEY_COUNTRY_CODE, countryCode);
    }

    /** The dial code chosen last, or empty to let the country list pick its default. */
    public String getDefaultCountryCode() {
        return getString(KEY_COUNTRY_CODE);
    }

    public String getPassword() {
        return getString(KEY_PASSWORD);
    }

    public void setPassword(String password) {
        putString(KEY_PASSWORD, password);
    }

    /** The backend access token of the signed-in user. */
    public String getToken() {
        // Empty when never set or after clearLogin; SyncService stops at once in that case.
        return getString(KEY_TOKEN);
    }

    public void setToken(String token) {
        putString(KEY_TOKEN, token);
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean(KEY_LOGGED_IN, loggedIn);
    }

    /** The XMPP bare JID of the signed-in user: the user name at the app's XMPP domain. */
    public String getJid() {
        // An empty user name gives an empty JID rather than one with nothing before the "@"; for
        // example, user "u1" gives "u1@" followed by XMPP_DOMAIN.
        String user = getUsername();
        return user.isEmpty() ? "" : user + "@" + XMPP_DOMAIN;
    }

    public int getAccountType() {
        // Account type, role, subscription state, login state, state, quality level, opened count,
        // input setting and font size all read 0 when unset.
        return prefs.getInt(KEY_ACCOUNT_TYPE, 0);
    }

    public int getRole() {
        return prefs.getInt(KEY_ROLE, 0);
    }

    public int getSubscriptionState() {
        return prefs.getInt(KEY_SUBSCRIPTION_STATE, 0);
    }

    public void setSubscriptionState(int state) {
        putInt(KEY_SUBSCRIPTION_STATE, state);
    }

    /** Forgets the signed-in user: token, password, user id and name. The phone number stays. */
    public void clearLogin() {
        // One editor batches the removals and the logged-in flag so they are applied together; the
        // avatar and contact id go too, while the phone number, country code, language and push
        // token stay.
        prefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_PASSWORD)
                .remove(KEY_USER_ID)
                .remove(KEY_USER_NAME)
                .remove(KEY_USER_AVATAR)
                .remove(KEY_CONTACT_ID)
                .putBoolean(KEY_LOGGED_IN, false)
                .apply();
    }

    // Language

    public String getLanguage() {
        // Unlike the other strings, the language falls back to DEFAULT_LANGUAGE rather than empty.
        return prefs.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public void setLanguage(String language) {
        putString(KEY_LANGUAGE, language);
    }

    // Push tokens

    /** The device's push token, sent with sign-in requests. */
    public String getDeviceToken() {
        return getString(KEY_PUSH_TOKEN);
    }

    public void setPushToken(String token) {
        putString(KEY_PUSH_TOKEN, token);
    }

    // App state

    public long getVersionCode() {
        // Stored as a long, so it must be read with getLong; reading the key with getInt would
        // throw ClassCastException.
        return prefs.getLong(KEY_VERSION_CODE, 0L);
    }

    public void setVersionCode(long versionCode) {
        prefs.edit().putLong(KEY_VERSION_CODE, versionCode).apply();
    }

    public boolean isFirstRun() {
        // Defaults to true, so a fresh install counts as a first run until setFirstLaunch(false)
        // is called.
        return prefs.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        putBoolean(KEY_FIRST_LAUNCH, firstLaunch);
    }

    public boolean isResetPending() {
        return prefs.getBoolean(KEY_RESET_PENDING, false);
    }

    public void setResetPending(boolean resetPending) {
        putBoolean(KEY_RESET_PENDING, resetPending);
    }

    public int getLoginState() {
        return prefs.getInt(KEY_LOGIN_STATE, 0);
    }

    public String getSession() {
        return getString(KEY_SESSION);
    }

    public void setSession(String session) {
        putString(KEY_SESSION, session);
    }

    public int getState() {
        return prefs.getInt(KEY_STATE, 0);
    }

    public void saveState(int state) {
        putInt(KEY_STATE, state);
    }

    public int getQualityLevel() {
        return prefs.getInt(KEY_QUALITY_LEVEL, 0);
    }

    public void setQualityLevel(int qualityLevel) {
        putInt(KEY_QUALITY_LEVEL, qualityLevel);
    }

    public String getSyncStatus() {
        return getString(KEY_SYNC_STATUS);
    }

    public int getOpenedCount() {
        return prefs.getInt(KEY_OPENED_COUNT, 0);
    }

    public void setOpenedCount(int count) {
        putInt(KEY_OPENED_COUNT, count);
    }

    // Group creation

    public void clearSelectedMembers() {
        // The key is removed rather than overwritten, so it reads as absent afterwards.
        prefs.edit().remove(KEY_SELECTED_MEMBERS).apply();
    }

    public void clearGroupInfo() {
        // The name and avatar go in one edit and are cleared together.
        prefs.edit().remove(KEY_GROUP_NAME).remove(KEY_GROUP_AVATAR).apply();
    }

    // Settings

    public boolean isCallEnabled() {
        // The call, sound, in-chat sound and send sound settings default to on, and auto-play
        // defaults to off.
        return prefs.getBoolean(KEY_CALL_ENABLED, true);
    }

    public boolean isSoundEnabled() {
        return prefs.getBoolean(KEY_SOUND, true);
    }

    public boolean isInChatSoundEnabled() {
        return prefs.getBoolean(KEY_IN_CHAT_SOUND, true);
    }

    public boolean isSendSoundEnabled() {
        return prefs.getBoolean(KEY_SEND_SOUND, true);
    }

    public boolean isAutoPlayEnabled() {
        return prefs.getBoolean(KEY_AUTO_PLAY, false);
    }

    public int getInputSetting() {
        return prefs.getInt(KEY_INPUT_SETTING, 0);
    }

    public int getFontSize() {
        return prefs.getInt(KEY_FONT_SIZE, 0);
    }
}
