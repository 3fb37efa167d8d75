/*
 * Writes posts into and removes them from the provider's tweet table through a lazily created
 * singleton. Every call gets the content resolver from the application instance at call time and
 * does nothing when there is no application yet. There is no read path here.
 */
package com.elnetec.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.elnetec.ElneTecApplication;
import com.elnetec.db.ContentProviderDB;
import com.elnetec.model.Tweet;

/**
 * The posts the app has loaded or written, kept in the "tweet" table of the app's content
 * provider (through the application's content resolver).
 */
public class TweetStore {

    /**
     * Content URI of the tweet table, built from the provider's base URI.
     */
    private static final Uri TWEETS = Uri.withAppendedPath(ContentProviderDB.CONTENT_URI, "tweet");

    private static TweetStore instance;

    private TweetStore() {
    }

    /**
     * Synchronized so that two threads asking at once still get one shared instance.
     */
    public static synchronized TweetStore getInstance() {
        if (instance == null) {
            instance = new TweetStore();
        }
        return instance;
    }

    /** Inserts or replaces the post (keyed by id). */
    public void put(Tweet tweet) {
        ContentResolver resolver = resolver();
        // Returns quietly instead of failing: no application yet, no post, or a post without an id
        // (the id is the row key).
        if (resolver == null || tweet == null || tweet.getId() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", tweet.getId());
        values.put("sender", tweet.getUserId());
        values.put("username", tweet.getAuthorName());
        values.put("profile_picture", tweet.getAuthorAvatar());
        values.put("body", tweet.getBody());
        values.put("type", tweet.getType());
        // The liked flag is stored as an integer, 1 or 0.
        values.put("is_liked", tweet.isLiked() ? 1 : 0);
        values.put("src_lang", tweet.getSourceLanguage());
        values.put("target_lang", tweet.getTargetLanguage());
        values.put("total_like", tweet.getLikeCount());
        values.put("total_comment", tweet.getCommentCount());
        values.put("created_date", tweet.getTime());
        // modified_date records when this row was written, not when the post was made;
        // created_date keeps the post's own time.
        values.put("modified_date", System.currentTimeMillis());
        resolver.insert(TWEETS, values);
    }

    public void remove(String id) {
        ContentResolver resolver = resolver();
        if (resolver != null && id != null) {
            resolver.delete(TWEETS, "id = ?", new String[]{id});
        }
    }

    /**
     * Looked up on each call rather than kept in a field, so the store works once the application
     * exists even if it was created earlier.
     */
    private static ContentResolver resolver() {
        ElneTecApplication app = ElneTecApplication.getInstance();
        return app != null ? app.getContentResolver() : null;
    }
}
