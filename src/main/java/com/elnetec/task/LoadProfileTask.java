/*
 * Fetches a profile with one POST to users/profile that carries the user id and, when present, a
 * token. The reply's tweets array is run through LoadTweetsTask.tweets so each post goes into the
 * TweetStore. The whole reply is then parsed into ProfileData, which is the result.
 */
package com.elnetec.task;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.model.ProfileData;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

/**
 * Loads a user's DoTweet profile: the user, the counts of posts, followers and followed users,
 * and the first page of each list.
 */
public class LoadProfileTask extends ApiTask<Void, ProfileData> {
    private final String userId;
    private final String token;

    public LoadProfileTask(Context context, TaskCallback callback, String userId, String token) {
        super(context, callback);
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected ProfileData call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("user_id", userId);
        // A null token leaves the key out of the body rather than sending null.
        if (token != null) {
            body.put("token", token);
        }
        JSONObject reply = post("users/profile", body);
        // The returned list is not kept; the call is made so that each post is put into the
        // TweetStore.
        LoadTweetsTask.tweets(reply.optJSONArray("tweets"));
        return ProfileData.fromJson(reply);
    }
}
