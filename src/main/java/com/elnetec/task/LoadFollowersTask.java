/*
 * Requests the followers page of a user by handing the users/followers endpoint to UserPageTask,
 * which builds the request and parses the reply.
 */
package com.elnetec.task;

import android.content.Context;

import com.elnetec.callback.TaskCallback;

/**
 * Loads one page (20 users, from 1) of the users who follow the given user.
 */
public class LoadFollowersTask extends UserPageTask {
    public LoadFollowersTask(Context context, TaskCallback callback, String userId, int page) {
        super(context, callback, "users/followers", userId, page);
    }
}
