/*
 * Requests one page of posts from tweets/list with the user id list, the cursor and an optional
 * token. The reply's items array is turned into Tweet objects by the static helper, which
 * LoadProfileTask also uses.
 */
package com.elnetec.task;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.data.TweetStore;
import com.elnetec.model.Tweet;
import com.elnetec.tasks.ApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a page of posts of the given users (everyone's when the list is empty), newest first,
 * older than the cursor (0 for the newest page). The cursor of the next page is the last
 * post's {@link Tweet#getCursor()}.
 */
public class LoadTweetsTask extends ApiTask<Void, List<Tweet>> {
    private final List<String> userIds;
    private final String token;
    private final long cursor;

    public LoadTweetsTask(Context context, TaskCallback callback, List<String> userIds, String token, long cursor) {
        super(context, callback);
        this.userIds = userIds;
        this.token = token;
        this.cursor = cursor;
    }

    /**
     * Returns the cursor this task was built with, so a callback can tell which page a result
     * belongs to.
     */
    public long getCursor() {
        return cursor;
    }

    @Override
    protected List<Tweet> call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("user_ids", new JSONArray(userIds));
        body.put("cursor", cursor);
        if (token != null) {
            body.put("token", token);
        }
        return tweets(post("tweets/list", body).optJSONArray("items"));
    }

    /** The tweets of a JSON array (empty for null); each is also kept in the TweetStore. */
    static List<Tweet> tweets(JSONArray items) throws Exception {
        List<Tweet> tweets = new ArrayList<>();
        // The null check in the loop condition makes a missing items array yield an empty list
        // instead of failing.
        for (int i = 0; items != null && i < items.length(); i++) {
            Tweet tweet = Tweet.fromJson(items.getJSONObject(i));
            // Each post is stored as soon as it is parsed, so if a later element is not an object
            // and getJSONObject throws, the earlier posts stay in the store while the task fails.
            TweetStore.getInstance().put(tweet);
            tweets.add(tweet);
        }
        return tweets;
    }
}
