/*
 * Fetches a single post again by id from tweets/get, parses the reply's tweet object and puts it
 * into the TweetStore before handing it to the callback.
 */
package com.elnetec.task;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.data.TweetStore;
import com.elnetec.model.Tweet;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

/**
 * Loads one post again (counts, like state) for the reader's language.
 */
public class LoadTweetTask extends ApiTask<Void, Tweet> {
    private final String tweetId;
    private final String language;

    public LoadTweetTask(Context context, TaskCallback callback, String tweetId, String language) {
        super(context, callback);
        this.tweetId = tweetId;
        this.language = language;
    }

    @Override
    protected Tweet call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("tweet_id", tweetId);
        // A null language is sent as an empty string, so the key is always present.
        body.put("language", language != null ? language : "");
        // getJSONObject throws when the reply lacks a tweet object; that exception reaches
        // onTaskFailed and nothing is stored.
        Tweet tweet = Tweet.fromJson(post("tweets/get", body).getJSONObject("tweet"));
        TweetStore.getInstance().put(tweet);
        return tweet;
    }
}
