/*
 * Posts the language code to "invites/sms" and returns the reply's "body" string; getString throws
 * if that field is missing.
 */
package com.elnetec.h;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

/**
 * Asks the backend for the text of an SMS invitation in the given language code. The result is
 * the message body.
 */
public class SmsInviteTask extends ApiTask<String, String> {

    public SmsInviteTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected String call(String... params) throws Exception {
        JSONObject body = new JSONObject();
        // No parameter, or a null one, sends an empty language string.
        body.put("language", params.length > 0 && params[0] != null ? params[0] : "");
        return post("invites/sms", body).getString("body");
    }
}
