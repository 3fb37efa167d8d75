/*
 * Makes the same page request as the followers task, aimed at the users/following endpoint;
 * UserPageTask sends the user id and page and parses the reply.
 */
package com.elnetec.task;

import android.content.Context;

import com.elnetec.callback.TaskCallback;

/**
 * Loads one page (20 users, from 1) of the users the given user follows.
 */
public class LoadFollowingTask extends UserPageTask {
    public LoadFollowingTask(Context context, TaskCallback callback, String userId, int page) {
        super(context, callback, "users/following", userId, page);
    }
}
