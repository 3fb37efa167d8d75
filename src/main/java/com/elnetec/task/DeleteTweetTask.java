/*
 * Posts the post id to the delete endpoint. Only after the request returns without throwing does
 * it remove the post from TweetStore and broadcast the id inside the app. A failing request throws
 * out of call() before the store or any listener is touched.
 */
package com.elnetec.task;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.callback.TaskCallback;
import com.elnetec.data.TweetStore;
import com.elnetec.model.Tweet;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

/**
 * Deletes one of the user's posts. On success the post leaves the TweetStore and its id is
 * broadcast as {@code com.elnetec.TWEET_DELETE} (extra "tweet_id"); the result is that id.
 */
public class DeleteTweetTask extends ApiTask<Void, String> {
    private final Tweet tweet;

    public DeleteTweetTask(Context context, TaskCallback callback, Tweet tweet) {
        super(context, callback);
        this.tweet = tweet;
    }

    @Override
    protected String call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("tweet_id", tweet.getId());
        post("tweets/delete", body);
        // The store is updated before the broadcast, so receivers that read TweetStore no longer
        // find the post.
        TweetStore.getInstance().remove(tweet.getId());
        Intent intent = new Intent("com.elnetec.TWEET_DELETE");
        intent.putExtra("tweet_id", tweet.getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return tweet.getId();
    }
}
