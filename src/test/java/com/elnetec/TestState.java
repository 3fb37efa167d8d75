/*
 * Makes each test start as a fresh install; reset runs at the start of a test. It first waits for
 * queued AsyncTasks to drain, then stops the windows of activities an earlier test opened and
 * registers a listener that records this test's activities. Next it nulls the instance field of
 * every class in SINGLETONS, disconnecting the XMPP client first, and builds again those that
 * offer getInstance(Context) on the new Application. Last, it drops the LocalBroadcastManager
 * singleton and empties the application's public static collections and maps.
 */
package com.elnetec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Robolectric gives each test a new Application, but static singletons of the app keep the
 * previous test's context and data: this drops them, so each test starts as a fresh install.
 */
public final class TestState {
    /**
     * Each class listed here must declare a static field named instance; a missing field or class
     * makes reset throw and fail the test.
     */
    private static final String[] SINGLETONS = {
            "com.elnetec.session.SessionManager", "com.elnetec.xmpp.XmppClient",
            "com.elnetec.managers.InputModeManager", "com.elnetec.data.TweetStore",
            "com.elnetec.service.call.CallManager",
            "com.elnetec.db.dao.LanguageStore", "com.elnetec.db.dao.ContactStore",
            "com.elnetec.db.dao.ChatDao", "com.elnetec.db.dao.GroupChatDao",
            "com.elnetec.db.dao.RoomDao", "com.elnetec.db.store.DatabaseCleaner",
            "c.e.e.a.c.b_2", "com.wjt.extralib.utils.UserData", "com.wjt.lib.utils.ContactUtil",
            "com.wjt.lib.utils.CallLogUtil"};

    private TestState() {
    }

    /**
     * Keeps OPENED in step with the activities of the Application it is registered on: each
     * activity is added when created and removed when destroyed.
     */
    private static final class Opened implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            OPENED.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            OPENED.remove(activity);
        }
    }

    /** Screens the earlier tests left open. */
    private static final List<Activity> OPENED = new ArrayList<>();

    public static void reset() throws Exception {
        // tasks an earlier test's screens started answer now, with that test's data, not this one's
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        };
        // execute runs AsyncTasks one at a time on a serial executor, so this empty task finishes
        // only after every task queued before it; waitFor also idles the main looper, so their
        // onPostExecute work runs now.
        marker.execute();
        TestServers.waitFor(() -> marker.getStatus() == AsyncTask.Status.FINISHED);
        // an earlier test's screens would otherwise still be laid out, with the next test's data
        for (Activity activity : OPENED) {
            // peekDecorView returns null if the activity never created its window, so such screens
            // are skipped.
            View decor = activity.getWindow().peekDecorView();
            // getViewRootImpl is hidden API and is reached by reflection; it returns null for a
            // view not attached to a window.
            Object root = decor != null ? View.class.getMethod("getViewRootImpl").invoke(decor) : null;
            if (root != null) {
                Method stop = root.getClass().getDeclaredMethod("setWindowStopped", boolean.class);
                stop.setAccessible(true);
                // setWindowStopped is private on the root's class, hence setAccessible; the
                // activity itself is left in whatever lifecycle state it had.
                stop.invoke(root, true);
            }
        }
        OPENED.clear();
        // A new listener is registered on each call because each test has a new Application;
        // listeners from earlier calls stay on their old Applications.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Opened());
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            Object old = field.get(null);
            // The XMPP client is disconnected before its reference is dropped, so its connection
            // does not outlive the test.
            if (old instanceof com.elnetec.xmpp.XmppClient) {
                ((com.elnetec.xmpp.XmppClient) old).disconnect();
            }
            // Every instance field is cleared before any is built again, so a getInstance that
            // asks for another singleton cannot pick up an old instance.
            field.set(null, null);
        }
        // Made again at once for this test's Application, so late work of an earlier test that
        // asks for them gets this test's instances, not new ones bound to its own old context.
        for (String name : SINGLETONS) {
            try {
                // Classes without getInstance(Context) throw NoSuchMethodException and stay null;
                // an exception thrown inside getInstance arrives as InvocationTargetException and
                // fails reset.
                Class.forName(name).getMethod("getInstance", Context.class).invoke(null, RuntimeEnvironment.getApplication());
            } catch (NoSuchMethodException noContext) {
                // made on first use
            }
        }
        // screens of earlier tests stay registered with the local broadcast manager otherwise
        Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // mInstance is LocalBroadcastManager's private static holder; nulling it makes the next
        // getInstance build a new manager with no receivers registered.
        broadcasts.set(null, null);
        ElneTecApplication.resetOwnContact();
        // getFields lists only public fields, inherited ones included; static collections and maps
        // are emptied in place, so code that still holds a reference to one also sees it empty.
        for (Field field : ElneTecApplication.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                Object value = field.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                }
            }
        }
        // activeChatUser is neither a collection nor a map, so the loop above leaves it alone and
        // it is cleared here by hand.
        ElneTecApplication.activeChatUser = null;
    }
}
