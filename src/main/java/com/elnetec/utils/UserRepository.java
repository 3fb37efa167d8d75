/*
 * Starts a RosterLoadTask for a single user id, authorised by the session token. The task's result
 * fills ElneTecApplication.accountCache. The caller's Callback is then called from the task's
 * completion path with the loaded list, or from its failure path with an empty list. Cache keys
 * come from JidUtils.getUsername applied to each returned contact's jid, not from the id that was
 * asked for.
 */
package com.elnetec.utils;

import android.content.Context;

import com.elnetec.ElneTecApplication;
import com.elnetec.api.request.ContactSyncParams;
import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Contact;
import com.elnetec.session.SessionManager;
import com.elnetec.task.RosterLoadTask;
import com.elnetec.tasks.ApiTask;

import java.util.Collections;
import java.util.List;

/**
 * Loads user profiles from the backend into ElneTecApplication.accountCache.
 */
public final class UserRepository {

    /** Receives the contacts loaded (empty when the load failed). */
    public interface Callback {
        void onContactsLoaded(List<Contact> contacts);
    }

    private UserRepository() {
    }

    /** Loads the user's contact, caches it under its user id and hands it to the callback. */
    public static void loadContact(String userId, final Callback callback) {
        // The application instance serves as the task's context, so no screen's context is held by
        // the load.
        Context context = ElneTecApplication.getInstance();
        new RosterLoadTask(context, new TaskCallback<List<Contact>>() {
            @Override
            public void onTaskStarted(ApiTask task) {
            }

            @Override
            public void onTaskCompleted(ApiTask task, List<Contact> contacts) {
                for (Contact contact : contacts) {
                    // Every returned contact is cached before the callback sees the list, so the
                    // callback can already read the cache.
                    ElneTecApplication.accountCache.put(JidUtils.getUsername(contact.getJid()), contact);
                }
                callback.onContactsLoaded(contacts);
            }

            @Override
            public void onTaskFailed(ApiTask task, Exception exception) {
                // A failure reaches the callback as an empty list and the exception is not passed
                // on. Callers therefore cannot tell it apart from a load that found nothing.
                callback.onContactsLoaded(Collections.<Contact>emptyList());
            }
        }).execute(new ContactSyncParams(SessionManager.getInstance(context).getToken(),
                Collections.singletonList(userId)));
    }
}
