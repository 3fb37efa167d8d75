/*
 * Posts a page number and page size to users/nearby and parses each object of the reply's items
 * array into a Contact; the location and filter are not part of the request body.
 */
package com.elnetec.tasks;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Contact;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one page (from 1) of the users near the location the user last posted, nearest first,
 * that match the user's filter.
 */
public class LoadNearbyUsersTask extends ApiTask<Void, List<Contact>> {
    private final int page;
    private final int limit;

    public LoadNearbyUsersTask(Context context, TaskCallback callback, int page, int limit) {
        super(context, callback);
        this.page = page;
        this.limit = limit;
    }

    /**
     * Returns the page this task asked for, so a callback can decide whether to replace the shown
     * list or append to it.
     */
    public int getPage() {
        return page;
    }

    @Override
    protected List<Contact> call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("page", page);
        body.put("limit", limit);
        JSONArray items = post("users/nearby", body).optJSONArray("items");
        List<Contact> contacts = new ArrayList<>();
        // A reply without items gives an empty list; a non-object element throws and fails the
        // task.
        for (int i = 0; items != null && i < items.length(); i++) {
            contacts.add(Contact.fromJson(items.getJSONObject(i)));
        }
        return contacts;
    }
}
