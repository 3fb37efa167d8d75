/*
 * Turns the backend's profile reply into one object. The user is parsed by Contact.fromJson and
 * copied in through UserProfile.update, followed by the three counts and the lists of posts,
 * followers and followed users. Only fromJson fills the object, and missing keys give zero counts
 * and empty lists.
 */
package com.elnetec.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A user's profile page: the user, counts, first page of posts, followers and followed users. */
public class ProfileData {

    private UserProfile user;
    private long tweetCount;
    private long followerCount;
    private long followingCount;
    private final List<Tweet> tweets = new ArrayList<>();
    private final List<Contact> followers = new ArrayList<>();
    private final List<Contact> following = new ArrayList<>();

    /** The reply of the backend's users/profile endpoint. */
    public static ProfileData fromJson(JSONObject json) {
        ProfileData data = new ProfileData();
        // The user is created before parsing, so it is never null even when the reply has no user
        // object.
        data.user = new UserProfile();
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            // Copies the parsed contact's fields into the UserProfile instead of keeping the
            // Contact, so that callers always get the UserProfile type.
            data.user.update(Contact.fromJson(user));
        }
        data.tweetCount = json.optLong("tweet_count", 0);
        data.followerCount = json.optLong("follower_count", 0);
        data.followingCount = json.optLong("following_count", 0);
        JSONArray items = json.optJSONArray("tweets");
        // Posts keep the order of the reply; the same loop shape fills followers and following
        // below.
        for (int i = 0; items != null && i < items.length(); i++) {
            data.tweets.add(Tweet.fromJson(items.optJSONObject(i)));
        }
        items = json.optJSONArray("followers");
        for (int i = 0; items != null && i < items.length(); i++) {
            data.followers.add(Contact.fromJson(items.optJSONObject(i)));
        }
        items = json.optJSONArray("following");
        for (int i = 0; items != null && i < items.length(); i++) {
            data.following.add(Contact.fromJson(items.optJSONObject(i)));
        }
        return data;
    }

    public UserProfile getUser() {
        return user;
    }

    public long getTweetCount() {
        return tweetCount;
    }

    public long getFollowerCount() {
        return followerCount;
    }

    public long getFollowingCount() {
        return followingCount;
    }

    public List<Tweet> getTweets() {
        return tweets;
    }

    public List<Contact> getFollowers() {
        return followers;
    }

    public List<Contact> getFollowing() {
        return following;
    }
}
