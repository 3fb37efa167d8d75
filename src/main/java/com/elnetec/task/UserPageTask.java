/*
 * Shared base for paged user lists: a subclass fixes the endpoint path. call posts the user id and
 * page number there and turns the reply's items array into contacts through
 * ContactSearchTask.contacts.
 */
package com.elnetec.task;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Contact;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

import java.util.List;

/**
 * Loads one page (20 users, from 1) of a list of users tied to the given user, from the given endpoint.
 */
abstract class UserPageTask extends ApiTask<Void, List<Contact>> {
    private final String path;
    private final String userId;
    private final int page;

    UserPageTask(Context context, TaskCallback callback, String path, String userId, int page) {
        super(context, callback);
        this.path = path;
        this.userId = userId;
        this.page = page;
    }

    /**
     * Lets a callback tell which page a result belongs to, for instance to replace or append to a
     * shown list.
     */
    public int getPage() {
        return page;
    }

    @Override
    protected List<Contact> call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("user_id", userId);
        body.put("page", page);
        return ContactSearchTask.contacts(post(path, body).optJSONArray("items"));
    }
}
