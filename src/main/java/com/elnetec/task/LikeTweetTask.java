/*
 * Sends the post id and the requested like state, parses the reply's "tweet" object into a new
 * Tweet, and broadcasts and returns that copy. The Tweet passed in only supplies the id and is not
 * changed here. isLiked exposes the requested state.
 */
package com.elnetec.task;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Tweet;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

/**
 * Likes or unlikes a post. The server's copy is broadcast as {@code com.elnetec.TWEET_UPDATED}
 * (extra "tweet") and is the result.
 */
public class LikeTweetTask extends ApiTask<Void, Tweet> {
    private final Tweet tweet;
    private final boolean liked;

    public LikeTweetTask(Context context, TaskCallback callback, Tweet tweet, boolean liked) {
        super(context, callback);
        this.tweet = tweet;
        this.liked = liked;
    }

    public boolean isLiked() {
        return liked;
    }

    @Override
    protected Tweet call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("tweet_id", tweet.getId());
        body.put("liked", liked);
        // A reply without "tweet" throws here, before anything is broadcast.
        Tweet updated = Tweet.fromJson(post("tweets/like", body).getJSONObject("tweet"));
        Intent intent = new Intent("com.elnetec.TWEET_UPDATED");
        intent.putExtra("tweet", updated);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return updated;
    }
}
