package com.elnetec;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric gives each test a new Application, but static singletons of the app keep the
 * previous test's context and data: this drops them, so each test starts as a fresh install.
 */
public final class TestState {
    private static final String[] SINGLETONS = {
            "com.elnetec.session.SessionManager", "com.elnetec.xmpp.BlockManager",
            "com.elnetec.managers.PresenceManager", "com.elnetec.data.TweetStore",
            "com.elnetec.service.call.CallManager",
            "com.elnetec.db.dao.LocalDatabase", "com.elnetec.db.dao.ContactStore",
            "com.elnetec.db.dao.ChatDao", "com.elnetec.db.dao.GroupChatDao",
            "com.elnetec.db.dao.RoomDao", "com.elnetec.db.store.DatabaseCleaner",
            "c.e.e.a.c.b_2", "com.wjt.extralib.utils.UserData", "com.wjt.lib.utils.ContactUtil",
            "com.wjt.lib.utils.CallLogUtil"};

    private TestState() {
    }

    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            Object old = field.get(null);
            if (old instanceof com.elnetec.xmpp.BlockManager) {
                ((com.elnetec.xmpp.BlockManager) old).disconnect();
            }
            field.set(null, null);
        }
        // screens of earlier tests stay registered with the local broadcast manager otherwise
        Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        ElneTecApplication.resetDatabase();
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
        ElneTecApplication.currentUser = null;
    }
}
