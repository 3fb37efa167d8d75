/*
 * Sends the user id and the requested follow state, then broadcasts and returns the state the
 * server reports. When the reply has no "followed" field, the requested state is used instead.
 * isFollow exposes the requested state.
 */
package com.elnetec.task;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.callback.TaskCallback;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

/**
 * Follows or unfollows a user. On success the new state is broadcast as
 * {@code com.elnetec.FOLLOW_UPDATED} (extras "user", "followed"), and the result is that state.
 */
public class FollowTask extends ApiTask<Void, Boolean> {
    private final String userId;
    private final boolean follow;

    public FollowTask(Context context, TaskCallback callback, String userId, boolean follow) {
        super(context, callback);
        this.userId = userId;
        this.follow = follow;
    }

    public boolean isFollow() {
        return follow;
    }

    @Override
    protected Boolean call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("user_id", userId);
        body.put("follow", follow);
        // For example, follow=true with a reply lacking "followed" yields true, while a reply of
        // followed=false yields false despite the request.
        boolean followed = post("users/follow", body).optBoolean("followed", follow);
        Intent intent = new Intent("com.elnetec.FOLLOW_UPDATED");
        intent.putExtra("user", userId);
        intent.putExtra("followed", followed);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return followed;
    }
}
