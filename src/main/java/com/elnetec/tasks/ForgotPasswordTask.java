/*
 * Starts a password reset with one POST to auth/forgot-password; the reply body is ignored.
 */
package com.elnetec.tasks;

import android.content.Context;

import com.elnetec.callback.TaskCallback;

import org.json.JSONObject;

/**
 * Starts a password reset for an account's phone number. Parameters: phone number, device token.
 * Fails with ApiException 404 for a number without an account; on success the SMS code is sent
 * next, then ResetPasswordActivity sets the new password.
 */
public class ForgotPasswordTask extends ApiTask<String, Boolean> {

    public ForgotPasswordTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Boolean call(String... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone", params[0]);
        // A missing or null device token is sent as an empty string.
        body.put("device_token", params.length > 1 && params[1] != null ? params[1] : "");
        post("auth/forgot-password", body);
        // Always TRUE when post returns; every failure arrives as an exception and so through
        // onTaskFailed.
        return Boolean.TRUE;
    }
}
