/*
 * Requests an access key with one POST to auth/access-key and returns the reply's access_key
 * string.
 */
package com.elnetec.tasks;

import android.content.Context;

import com.elnetec.callback.TaskCallback;

import org.json.JSONObject;

/**
 * Asks the backend for a one-time access key for a phone number. Parameters: phone number,
 * verification code (may be empty) and "true"/"false" for the forgotten-password flow. The
 * result is the access key.
 */
public class AccessKeyTask extends ApiTask<String, String> {

    public AccessKeyTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected String call(String... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone", params[0]);
        // Missing optional parameters default to an empty code and to false for the
        // forgotten-password flag.
        body.put("code", params.length > 1 ? params[1] : "");
        body.put("forgot_password", params.length > 2 && Boolean.parseBoolean(params[2]));
        // getString throws when the reply has no access_key, so the task fails rather than
        // returning null.
        return post("auth/access-key", body).getString("access_key");
    }
}
