/*
 * Application subclass that holds process-wide static caches (contacts, languages, id sets, an
 * account map) and refresh flags, and tracks whether the app is in the background. onCreate sets
 * the static instance, starts crash reporting, registers a connectivity receiver, runs a one-time
 * migration keyed on the stored version code and installs ForegroundTracker. inBackground is
 * written by both the lifecycle-annotated methods and ForegroundTracker, so whichever callback
 * runs last decides its value. getOwnContact caches the user's contact in a static field until
 * resetOwnContact clears it.
 */
package com.elnetec;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.crashlytics.android.Crashlytics;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.db.store.DatabaseCleaner;
import com.elnetec.session.SessionManager;
import com.elnetec.model.PhoneContact;
import com.elnetec.model.Contact;
import com.elnetec.model.Language;
import com.elnetec.inject.component.AppComponent;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.JidUtils;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ElneTecApplication extends com.elnetec.activity.ElnetecApplication implements LifecycleObserver {

    /**
     * static final fixes only the references; the contents of these lists, sets and maps can
     * change and last as long as the process.
     */
    public static final List<PhoneContact> phoneContacts = new ArrayList<>();
    public static final List<Language> languages = new ArrayList<>();
    public static final Map<String, String> languageNames = new HashMap<>();
    public static final Set<String> friendIds = new HashSet<>();
    public static final Set<String> mutedIds = new HashSet<>();
    public static final Set<String> requestIds = new HashSet<>();
    public static final Set<String> sentIds = new HashSet<>();
    public static final Set<String> blockedIds = new HashSet<>();
    public static final Set<String> seenIds = new HashSet<>();
    public static final Set<String> failedIds = new HashSet<>();
    public static final Map<String, Contact> accountCache = new HashMap<>();
    public static String activeChatUser;
    /**
     * Starts true, and connectivityReceiver sets it back to true whenever the network is lost;
     * nothing in this class sets it to false.
     */
    public static boolean needsRefresh = true;
    /**
     * Cleared together with the needsRefresh reset when connectivity drops, so every key has to be
     * refreshed again.
     */
    public static final Set<String> refreshKeys = new HashSet<>();
    public static final Set<String> loadedKeys = new HashSet<>();
    /**
     * Assigned in onCreate; getInstance returns null before that point.
     */
    private static ElneTecApplication instance;
    private static Contact ownContact;
    public ForegroundTracker lifecycleCallbacks;
    private AppComponent component;
    /**
     * Acts only when the network is unavailable; a broadcast that reports a working connection
     * leaves the flags unchanged. Registered in onCreate and unregistered in onTerminate.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DisplayUtils.isNetworkAvailable(context)) {
                needsRefresh = true;
                refreshKeys.clear();
            }
        }
    };
    /**
     * Also written by onAppBackgrounded/onAppForegrounded and by ForegroundTracker's onTrimMemory
     * and onActivityResumed.
     */
    public static boolean inBackground = false;

    /**
     * Loads the signed-in user's contact once and caches it in a static field until
     * resetOwnContact() clears it. If no contact is found, null is returned and the lookup runs
     * again on the next call.
     */
    public static Contact getOwnContact(Context context) {
        if (ownContact == null) {
            // The stored username is turned into a JID to find the contact, which may not exist,
            // so the result can be null.
            ownContact = ContactStore.getInstance(context).findContact(JidUtils.toJid(SessionManager.getInstance(context).getUsername()));
            if (ownContact != null) {
                // Overwrites the stored JID and password with the session's values, so the cached
                // contact always carries the current credentials.
                ownContact.setJid(SessionManager.getInstance(context).getJid());
                ownContact.setPassword(SessionManager.getInstance(context).getPassword());
            }
        }
        return ownContact;
    }

    /**
     * The branches are exclusive. A version below 3 takes only the first branch, and versions 3 to
     * 7 take only the second, and only when no password is stored, so a stored one is kept.
     */
    private void migrate(long oldVersion, long newVersion) {
        if (oldVersion < 3) {
            DatabaseCleaner.getInstance(this).clear();
        } else if (oldVersion < 8 && SessionManager.getInstance(this).getPassword().isEmpty()) {
            SessionManager.getInstance(this).setPassword("123");
        }
    }

    public static void prepare(Context context) {
    }

    public static ElneTecApplication getInstance() {
        return instance;
    }

    public static void resetOwnContact() {
        ownContact = null;
    }

    /**
     * synchronized so that concurrent first calls create only one AppComponent; every later call
     * returns that same object.
     */
    public synchronized AppComponent getComponent() {
        if (component == null) {
            component = new AppComponent();
        }
        return component;
    }

    /**
     * Runs on ON_STOP of whichever lifecycle this observer is added to, marking the app as
     * backgrounded.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        inBackground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        inBackground = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        androidx.multidex.MultiDex.install(this);

        Fabric.with(this, new Crashlytics());

        // instance is set before the call below passes getInstance(), so that call receives this
        // object rather than null.
        instance = this;
        prepare(getApplicationContext());

        // Listens for the connectivity-change action with the receiver defined above; onTerminate
        // unregisters it.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        c.g.a.f.a_2.i.a(getInstance());
        // Any stored version other than 8 runs migrate and then records 8. For example, stored 5
        // without a stored password takes the second branch, and stored 9 takes neither branch but
        // is still rewritten to 8.
        long versionCode = SessionManager.getInstance(this).getVersionCode();
        if (versionCode != 8) {
            migrate(versionCode, 8);
            SessionManager.getInstance(this).setVersionCode(8);
        }
        // One object is registered for both activity callbacks (resume) and component callbacks
        // (trim memory), which together drive inBackground.
        lifecycleCallbacks = new ForegroundTracker();
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        registerComponentCallbacks(lifecycleCallbacks);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // The receiver is unregistered before super.onTerminate; afterwards an explicit intent is
        // sent to SensorRestarterBroadcastReceiver.
        unregisterReceiver(connectivityReceiver);
        super.onTerminate();
        sendBroadcast(new Intent(this, SensorRestarterBroadcastReceiver.class));
    }

    /**
     * Only onActivityResumed and onTrimMemory act. A UI_HIDDEN trim sets inBackground to true, and
     * the next resumed activity sets it back to false.
     */
    public class ForegroundTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
        /**
         * Log tag, used only by the two state-change log lines.
         */
        private final String tag = ForegroundTracker.class.getSimpleName();
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Do nothing
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Do nothing
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Logs and flips the flag only on the transition out of the background, so repeated
            // resumes while in the foreground do nothing.
            if (inBackground) {
                Log.d(tag, "app went to foreground");
                inBackground = false;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Do nothing
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Do nothing
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Do nothing
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Do nothing
        }

        @Override
        public void onTrimMemory(int level) {
            // TRIM_MEMORY_UI_HIDDEN is delivered when all of the app's UI is hidden; every other
            // trim level is ignored.
            if (level == TRIM_MEMORY_UI_HIDDEN) {
                Log.d(tag, "app went to background");
                inBackground = true;
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Do nothing
        }

        @Override
        public void onLowMemory() {
            // Do nothing
        }
    }
}
