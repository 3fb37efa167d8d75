/*
 * Signs in with one POST to auth/login and builds the user from the reply's user object, after
 * copying the reply's top-level token into it so Contact.fromJson sees it.
 */
package com.elnetec.task;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Contact;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

/**
 * Signs in with phone number and password. Parameters: phone number, password, device token.
 * The result is the signed-in user, carrying the session token. A wrong password fails with
 * ApiException 401, an unknown number with 404.
 */
public class LoginTask extends ApiTask<String, Contact> {

    public LoginTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Contact call(String... params) throws Exception {
        JSONObject body = new JSONObject();
        // At least two parameters are required; fewer throw ArrayIndexOutOfBoundsException, which
        // doInBackground turns into onTaskFailed.
        body.put("phone", params[0]);
        body.put("password", params[1]);
        body.put("device_token", params.length > 2 && params[2] != null ? params[2] : "");
        JSONObject reply = post("auth/login", body);
        JSONObject user = reply.getJSONObject("user");
        // optString yields an empty string when the reply has no token, and any token field
        // already in the user object is overwritten.
        user.put("token", reply.optString("token"));
        return Contact.fromJson(user);
    }
}
