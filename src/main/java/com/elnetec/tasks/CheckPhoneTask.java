/*
 * Checks a phone number with one POST to auth/check-phone and returns the reply's available flag.
 * A number that has an account or is waiting for its code arrives as a thrown ApiException
 * instead.
 */
package com.elnetec.tasks;

import android.content.Context;

import com.elnetec.callback.TaskCallback;

import org.json.JSONObject;

/**
 * Asks the backend whether a phone number (with dial code) may sign up. Parameters: phone
 * number, device token. Success means a new number (the SMS code is sent next). It fails with
 * ApiException 217 when the number has an account (go to the password step) and 301 when the
 * number was checked before and still waits for its code to be verified.
 */
public class CheckPhoneTask extends ApiTask<String, Boolean> {

    public CheckPhoneTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Boolean call(String... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone", params[0]);
        // A missing or null device token is sent as an empty string.
        body.put("device_token", params.length > 1 && params[1] != null ? params[1] : "");
        // optBoolean defaults to true, so a 2xx reply without the available key counts as
        // available.
        return post("auth/check-phone", body).optBoolean("available", true);
    }
}
