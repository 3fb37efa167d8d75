/*
 * Empties the stored chat data by clearing the user, one-to-one message, group message and room
 * stores in turn. It keeps only the application context and fetches each store's singleton on
 * every call, so clear works whether or not those stores were used before.
 */
package com.elnetec.db.store;

import android.content.Context;

import com.elnetec.db.dao.ChatDao;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.db.dao.GroupChatDao;
import com.elnetec.db.dao.RoomDao;

/** Empties the app's stored chat data: users, one-to-one and group messages, rooms. */
public class DatabaseCleaner {

    private static DatabaseCleaner instance;

    private final Context context;

    private DatabaseCleaner(Context context) {
        // The application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized DatabaseCleaner getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseCleaner(context);
        }
        return instance;
    }

    public void clear() {
        // ContactStore.clear also drops its in-memory list, so later reads see the emptied table.
        ContactStore.getInstance(context).clear();
        ChatDao.getInstance(context).clear();
        GroupChatDao.getInstance(context).clear();
        RoomDao.getInstance(context).clear();
    }
}
