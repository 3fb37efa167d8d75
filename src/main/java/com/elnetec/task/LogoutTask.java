/*
 * On sign-out, closes the XmppClient connection and sends a local ACTION_LOGOUT broadcast, but
 * only when a non-empty token is passed as the first parameter.
 */
package com.elnetec.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.callback.TaskCallback;
import com.elnetec.tasks.ApiTask;
import com.elnetec.xmpp.XmppClient;

/**
 * Closes the chat connection of the session with the given token when the user signs out: the
 * XMPP connection is closed and com.elnetec.ACTION_LOGOUT is broadcast (XMPPService listens for
 * it). Without a token there is no session and nothing is closed.
 */
public class LogoutTask extends ApiTask<String, Void> {

    public LogoutTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Void call(String... params) throws Exception {
        // No parameters, a null token or an empty token all end the task with a null result, with
        // no disconnect and no broadcast.
        String token = params.length > 0 ? params[0] : null;
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        XmppClient.getInstance(context).disconnect();
        // The broadcast goes out only after disconnect returns; if disconnect throws, no broadcast
        // is sent and the callback hears onTaskFailed.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elnetec.ACTION_LOGOUT"));
        return null;
    }
}
