/*
 * Models one post read from backend JSON and kept current in place. fromJson parses the fields
 * with defaults and builds the nested MediaItem and Comment lists. update copies a newer copy of
 * the post over this one while keeping the same list instances. Equality goes by id, so a
 * refreshed post can be found in a list and merged into it. The setters change the text, type,
 * author and like state locally.
 */
package com.elnetec.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A DoTweet post: author, text (and its translation), type (1 text, 2 pictures, 3 video), media,
 * like and comment counts. The cursor is the value that pages older posts after this one.
 */
public class Tweet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String userId;
    private String authorName;
    private String authorAvatar;
    private String body;
    private String translatedBody;
    private String sourceLanguage;
    private String targetLanguage;
    /**
     * Posts are text posts until a type is set or parsed.
     */
    private int type = 1;
    private int visibility;
    private final List<MediaItem> media = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private long time;
    /**
     * The paging key; when the backend sends no cursor, it defaults to the post's time.
     */
    private long cursor;
    private int likeCount;
    private int commentCount;
    private boolean liked;

    public Tweet() {
    }

    /** A post as the backend sends it (tweets/* endpoints). */
    public static Tweet fromJson(JSONObject json) {
        Tweet tweet = new Tweet();
        tweet.id = json.optString("id", "");
        tweet.userId = json.optString("user_id", "");
        // When no author name is sent, the user id is shown as the name instead.
        tweet.authorName = json.optString("author_name", tweet.userId);
        tweet.authorAvatar = json.optString("author_avatar", "");
        tweet.body = json.optString("body", "");
        tweet.translatedBody = json.optString("translated_body", "");
        tweet.sourceLanguage = json.optString("source_language", "");
        tweet.targetLanguage = json.optString("target_language", "");
        tweet.type = json.optInt("type", 1);
        tweet.visibility = json.optInt("visibility", 0);
        JSONArray items = json.optJSONArray("media");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                tweet.media.add(MediaItem.fromJson(item));
            }
        }
        JSONArray list = json.optJSONArray("comments");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                tweet.comments.add(Comment.fromJson(item));
            }
        }
        tweet.time = json.optLong("time", 0);
        // Parsed after time so that a missing cursor becomes the time; for example, {time: 500}
        // with no cursor gives a cursor of 500.
        tweet.cursor = json.optLong("cursor", tweet.time);
        tweet.likeCount = json.optInt("like_count", 0);
        // Parsed after the comment list so that a missing count becomes the number of comments
        // sent; three comment objects give 3.
        tweet.commentCount = json.optInt("comment_count", tweet.comments.size());
        tweet.liked = json.optBoolean("liked", false);
        return tweet;
    }

    /** Takes over the state of a newer copy of the same post. */
    public void update(Tweet other) {
        if (other == null) {
            return;
        }
        userId = other.userId;
        authorName = other.authorName;
        authorAvatar = other.authorAvatar;
        body = other.body;
        translatedBody = other.translatedBody;
        sourceLanguage = other.sourceLanguage;
        targetLanguage = other.targetLanguage;
        type = other.type;
        visibility = other.visibility;
        media.clear();
        media.addAll(other.media);
        comments.clear();
        comments.addAll(other.comments);
        time = other.time;
        cursor = other.cursor;
        likeCount = other.likeCount;
        commentCount = other.commentCount;
        liked = other.liked;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    /** Sets the author's user id. */
    public void setAuthor(String userId) {
        this.userId = userId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorAvatar() {
        return authorAvatar;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTranslatedBody() {
        return translatedBody;
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVisibility() {
        return visibility;
    }

    public List<MediaItem> getMedia() {
        return media;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public long getTime() {
        return time;
    }

    public long getCursor() {
        return cursor;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    @Override
    public boolean equals(Object o) {
        // Posts are equal when their ids match, and a null id equals nothing. An empty id, which
        // is the fromJson default, does match another empty id.
        return o instanceof Tweet && id != null && id.equals(((Tweet) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the id's hash, which keeps this consistent with equals; a null id hashes to zero.
        return id != null ? id.hashCode() : 0;
    }
}
