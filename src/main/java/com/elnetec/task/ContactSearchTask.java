/*
 * Posts the keyword, and the token when one is given, to the user search endpoint and turns the
 * reply's items into Contact objects. The static contacts helper is package-visible, so other
 * tasks here can parse a user array the same way.
 */
package com.elnetec.task;

import android.content.Context;

import com.elnetec.api.request.FriendSearchRequest;
import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Contact;
import com.elnetec.tasks.ApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the server's users by a keyword (name or phone number). The result is the matching
 * contacts, the caller excluded.
 */
public class ContactSearchTask extends ApiTask<FriendSearchRequest, List<Contact>> {

    public ContactSearchTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected List<Contact> call(FriendSearchRequest... params) throws Exception {
        JSONObject body = new JSONObject();
        // Only the first parameter is read; calling with none throws
        // ArrayIndexOutOfBoundsException.
        body.put("keyword", params[0].getKeyword());
        if (params[0].getToken() != null) {
            body.put("token", params[0].getToken());
        }
        // optJSONArray gives null when "items" is absent, and contacts turns that into an empty
        // list.
        return contacts(post("users/search", body).optJSONArray("items"));
    }

    /** The contacts of a JSON array of users (empty for null). */
    static List<Contact> contacts(JSONArray items) throws Exception {
        List<Contact> contacts = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            contacts.add(Contact.fromJson(items.getJSONObject(i)));
        }
        return contacts;
    }
}
