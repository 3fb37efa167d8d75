/*
 * Comment record whose values come from fromJson. It has only getters, so a parsed comment keeps
 * its values as read.
 */
package com.elnetec.model;

import org.json.JSONObject;

import java.io.Serializable;

/** A comment on a post: its author (id, shown name, avatar), text and time. */
public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String userId;
    private String displayName;
    private String avatar;
    private String text;
    /**
     * The same default fromJson uses when the JSON has no type.
     */
    private int type = 1;
    private long time;

    public Comment() {
    }

    /** A comment as the backend sends it: {id, user_id, display_name, avatar, text, type, time}. */
    public static Comment fromJson(JSONObject json) {
        // Missing keys give empty strings for the text fields, type 1 and time 0. The string
        // getters therefore return null only for a Comment built with the no-argument constructor.
        Comment comment = new Comment();
        comment.id = json.optString("id", "");
        comment.userId = json.optString("user_id", "");
        comment.displayName = json.optString("display_name", "");
        comment.avatar = json.optString("avatar", "");
        comment.text = json.optString("text", "");
        comment.type = json.optInt("type", 1);
        comment.time = json.optLong("time", 0);
        return comment;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }
}
