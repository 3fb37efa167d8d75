/*
 * Posts the normalised ids from a ContactSyncParams to users/get, adding its token when non-empty,
 * and parses each object of the reply's items array into a Contact.
 */
package com.elnetec.task;

import android.content.Context;
import android.text.TextUtils;

import com.elnetec.api.request.ContactSyncParams;
import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Contact;
import com.elnetec.tasks.ApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the profiles of the given users (user ids or jids) from the backend (users/get). The result
 * is the list of the users the backend knows, in the order asked.
 */
public class RosterLoadTask extends ApiTask<ContactSyncParams, List<Contact>> {

    public RosterLoadTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected List<Contact> call(ContactSyncParams... params) throws Exception {
        JSONArray ids = new JSONArray();
        JSONObject body = new JSONObject();
        // With no parameter or a null one, an empty ids array is still posted and no token is
        // added.
        if (params.length > 0 && params[0] != null) {
            for (String id : params[0].getUserIds()) {
                if (!TextUtils.isEmpty(id)) {
                    // Everything from the first '@' on is cut off, so a jid like
                    // name@domain/resource becomes name. Ids without '@' are sent unchanged, and
                    // null or empty ids are skipped.
                    ids.put(id.contains("@") ? id.substring(0, id.indexOf('@')) : id);
                }
            }
            if (!TextUtils.isEmpty(params[0].getToken())) {
                body.put("token", params[0].getToken());
            }
        }
        body.put("ids", ids);
        JSONArray items = post("users/get", body).optJSONArray("items");
        List<Contact> contacts = new ArrayList<>();
        // A reply without items gives an empty list; a non-object element throws and fails the
        // task.
        for (int i = 0; items != null && i < items.length(); i++) {
            contacts.add(Contact.fromJson(items.getJSONObject(i)));
        }
        return contacts;
    }
}
