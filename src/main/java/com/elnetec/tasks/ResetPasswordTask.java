package com.elnetec.tasks;

import android.content.Context;

import com.elnetec.callback.TaskCallback;

import org.json.JSONObject;

/**
 * Sets a new password for a phone number after its SMS code was verified. Parameters: phone
 * number, access key (from AccessKeyTask), new password.
 */
public class ResetPasswordTask extends ApiTask<String, Boolean> {

    public ResetPasswordTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Boolean call(String... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone", params[0]);
        body.put("access_key", params[1]);
        body.put("password", params[2]);
        post("auth/reset-password", body);
        return Boolean.TRUE;
    }
}
