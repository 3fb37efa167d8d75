/*
 * Static helpers for the list pages. displayName picks the label for a contact, and loadMissing
 * fetches unknown profiles in a single backend task, saves them to the contact store and then runs
 * the page's reload so the new names appear.
 */
package com.elnetec.screens.fragments;

import android.content.Context;
import android.text.TextUtils;

import com.elnetec.api.request.ContactSyncParams;
import com.elnetec.callback.TaskCallback;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.model.Contact;
import com.elnetec.session.SessionManager;
import com.elnetec.task.RosterLoadTask;
import com.elnetec.tasks.ApiTask;

import java.util.List;
import java.util.Set;

/**
 * Display and profile-loading helpers shared by the list pages of the main screens.
 */
final class ContactRows {

    private ContactRows() {
    }

    /** "First Last" when the contact has a name, else its user id. */
    static String displayName(Contact contact) {
        String first = contact.getFirstName() != null ? contact.getFirstName() : "";
        String last = contact.getLastName() != null ? contact.getLastName() : "";
        // Trimming drops the joining space when a part is missing: first "Ana" with a null last
        // name gives "Ana", and both null gives an empty name that falls back to the user id.
        String name = (first + " " + last).trim();
        return TextUtils.isEmpty(name) ? String.valueOf(contact.getUserId()) : name;
    }

    /**
     * Loads the profiles of the ids from the backend into the contact store, then runs the reload;
     * on failure the ids leave requested, so a later reload asks again.
     */
    static void loadMissing(Context context, final List<String> ids, final Set<String> requested, final Runnable reload) {
        // One request carries the session token and the whole list of ids.
        new RosterLoadTask(context, new TaskCallback<List<Contact>>() {
            @Override
            public void onTaskStarted(ApiTask task) {
            }

            @Override
            public void onTaskCompleted(ApiTask task, List<Contact> result) {
                // Every returned profile is saved before the reload runs, so the reload finds it
                // in the store.
                for (Contact contact : result) {
                    ContactStore.getInstance(task.getContext()).save(contact);
                }
                // Ids that still have no profile after this are already in requested, so the
                // reload does not ask for them again.
                reload.run();
            }

            @Override
            public void onTaskFailed(ApiTask task, Exception exception) {
                // Removing the ids lets the next reload queue them again.
                requested.removeAll(ids);
            }
        }).execute(new ContactSyncParams(SessionManager.getInstance(context).getToken(), ids));
    }
}
