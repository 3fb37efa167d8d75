/*
 * Sends one comment to tweets/comment with the post's id, the language (empty when null), the text
 * and the type, and parses the reply's comment object.
 */
package com.elnetec.task;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Comment;
import com.elnetec.model.Tweet;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

/**
 * Adds a comment (type 1: text) to a post. The result is the stored comment.
 */
public class SendCommentTask extends ApiTask<Void, Comment> {
    /**
     * Only its id is read; a null tweet makes call throw and the task fail.
     */
    private final Tweet tweet;
    private final String language;
    private final String text;
    /**
     * Sent unchanged; this class does not check the value.
     */
    private final int type;

    public SendCommentTask(Context context, TaskCallback callback, Tweet tweet, String language, String text, int type) {
        super(context, callback);
        this.tweet = tweet;
        this.language = language;
        this.text = text;
        this.type = type;
    }

    /** The text sent, so that a failed comment can be put back into the input. */
    public String getText() {
        return text;
    }

    @Override
    protected Comment call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("tweet_id", tweet.getId());
        body.put("language", language != null ? language : "");
        body.put("text", text);
        body.put("type", type);
        // A reply without a comment object makes getJSONObject throw, which reaches onTaskFailed.
        return Comment.fromJson(post("tweets/comment", body).getJSONObject("comment"));
    }
}
