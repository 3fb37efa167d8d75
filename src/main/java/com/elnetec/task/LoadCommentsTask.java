/*
 * Each instance loads one page by posting the post id and the language (empty when null), plus the
 * id of the comment to page before when there is one. The reply's items become Comment objects.
 * call() also stores the reply's has_more flag, so hasMore() only has meaning after the task has
 * run. getOffset returns the given offset for the first constructor and -1 for the second.
 */
package com.elnetec.task;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Comment;
import com.elnetec.tasks.ApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a page of a post's comments, newest first: the first page (offset 0), or the page older
 * than a given comment. {@link #hasMore()} tells whether older comments remain.
 */
public class LoadCommentsTask extends ApiTask<Void, List<Comment>> {
    private final String tweetId;
    private final String language;
    private final int offset;
    private final String beforeId;
    private boolean hasMore;

    /** The first page (offset 0). */
    public LoadCommentsTask(Context context, TaskCallback callback, String tweetId, String language, int offset) {
        super(context, callback);
        this.tweetId = tweetId;
        this.language = language;
        // The offset is kept only for getOffset and is never sent to the server.
        this.offset = offset;
        this.beforeId = null;
    }

    /** The page older than the given comment; its offset is -1 (not the first page). */
    public LoadCommentsTask(Context context, TaskCallback callback, String tweetId, String language, String beforeId) {
        super(context, callback);
        this.tweetId = tweetId;
        this.language = language;
        this.offset = -1;
        this.beforeId = beforeId;
    }

    public int getOffset() {
        return offset;
    }

    public boolean hasMore() {
        return hasMore;
    }

    @Override
    protected List<Comment> call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("tweet_id", tweetId);
        body.put("language", language != null ? language : "");
        // Only the paging constructor sets beforeId, so the first page sends no "before" field.
        if (beforeId != null) {
            body.put("before", beforeId);
        }
        JSONObject reply = post("tweets/comments", body);
        // A missing flag reads as false, meaning no older comments.
        hasMore = reply.optBoolean("has_more", false);
        List<Comment> comments = new ArrayList<>();
        // Missing items give an empty page rather than an error.
        JSONArray items = reply.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            comments.add(Comment.fromJson(items.getJSONObject(i)));
        }
        return comments;
    }
}
