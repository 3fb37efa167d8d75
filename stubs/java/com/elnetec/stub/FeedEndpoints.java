// Part of the in-memory stand-in for the chat app's REST backend (see BackendServer): the DoTweet
// feed endpoints (list, post, update, delete, like, one tweet, comments) that the feed tasks in
// com.elnetec.task and com.elnetec.h call. Tweets live in the store "tweets" (id -> record);
// uploaded media bytes are written under <java.io.tmpdir>/elnetec-media and served to the app as
// file: URIs, since the app and this server run on the same machine.
package com.elnetec.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class FeedEndpoints {

    static final int PAGE_SIZE = 20;
    static final int COMMENT_PAGE_SIZE = 10;
    /** Strictly increasing time stamps, so that paging by time never skips or repeats. */
    private static final AtomicLong CLOCK = new AtomicLong();

    private FeedEndpoints() {
    }

    public static void install(BackendServer server) {
        // LoadTweetsTask: {user_ids: [..] (empty = everyone), cursor} -> {items: [tweet]}: the
        // newest PAGE_SIZE tweets older than the cursor (0 or absent = from the newest).
        server.register("tweets/list", request -> {
            JSONObject me = request.requireUser();
            List<String> ids = new ArrayList<>();
            JSONArray array = request.body.optJSONArray("user_ids");
            for (int i = 0; array != null && i < array.length(); i++) {
                ids.add(array.optString(i));
            }
            long cursor = request.body.optLong("cursor", 0);
            List<JSONObject> tweets = tweetsOf(request.server, ids, cursor <= 0 ? Long.MAX_VALUE : cursor);
            JSONArray items = new JSONArray();
            for (int i = 0; i < tweets.size() && i < PAGE_SIZE; i++) {
                items.put(publicTweet(request.server, tweets.get(i), me));
            }
            return items;
        });

        // PostTweetTask: {content, type, visibility, media: [{type, name, data, thumbnail_data}]}
        // -> {tweet}.
        server.register("tweets/post", request -> {
            JSONObject me = request.requireUser();
            JSONObject tweet = new JSONObject();
            tweet.put("id", UUID.randomUUID().toString());
            tweet.put("user_id", SocialEndpoints.idOf(me));
            tweet.put("body", request.body.optString("content", ""));
            tweet.put("type", request.body.optInt("type", 1));
            tweet.put("visibility", request.body.optInt("visibility", 0));
            tweet.put("source_language", me.optString("language", ""));
            tweet.put("media", storeMedia(request.body.optJSONArray("media")));
            tweet.put("time", now());
            tweet.put("likes", new JSONArray());
            tweet.put("comments", new JSONArray());
            request.server.store("tweets").put(tweet.getString("id"), tweet);
            return new JSONObject().put("tweet", publicTweet(request.server, tweet, me));
        });

        // UpdateTweetTask: {tweet_id, content, visibility, media} -> {tweet}. Only the author
        // may edit; media given replace the old ones.
        server.register("tweets/update", request -> {
            JSONObject me = request.requireUser();
            JSONObject tweet = ownTweet(request, me);
            tweet.put("body", request.body.optString("content", tweet.optString("body")));
            tweet.put("visibility", request.body.optInt("visibility", tweet.optInt("visibility")));
            JSONArray media = request.body.optJSONArray("media");
            if (media != null && media.length() > 0) {
                tweet.put("media", storeMedia(media));
            }
            return new JSONObject().put("tweet", publicTweet(request.server, tweet, me));
        });

        // DeleteTweetTask: {tweet_id} -> {}. Only the author may delete.
        server.register("tweets/delete", request -> {
            JSONObject me = request.requireUser();
            JSONObject tweet = ownTweet(request, me);
            request.server.store("tweets").remove(tweet.getString("id"));
            return null;
        });

        // LikeTweetTask: {tweet_id, liked} -> {tweet}.
        server.register("tweets/like", request -> {
            JSONObject me = request.requireUser();
            JSONObject tweet = tweetOrFail(request.server, request.require("tweet_id"));
            Set<String> likes = toSet(tweet.getJSONArray("likes"));
            if (request.body.optBoolean("liked", true)) {
                likes.add(SocialEndpoints.idOf(me));
            } else {
                likes.remove(SocialEndpoints.idOf(me));
            }
            tweet.put("likes", new JSONArray(likes));
            return new JSONObject().put("tweet", publicTweet(request.server, tweet, me));
        });

        // LoadTweetTask: {tweet_id, language} -> {tweet}.
        server.register("tweets/get", request -> {
            JSONObject me = request.requireUser();
            JSONObject tweet = tweetOrFail(request.server, request.require("tweet_id"));
            return new JSONObject().put("tweet", publicTweet(request.server, tweet, me));
        });

        // LoadCommentsTask: {tweet_id, language, before} -> {items: [comment], has_more}: the
        // newest COMMENT_PAGE_SIZE comments older than the comment id "before" (absent = newest).
        server.register("tweets/comments", request -> {
            request.requireUser();
            JSONObject tweet = tweetOrFail(request.server, request.require("tweet_id"));
            JSONArray comments = tweet.getJSONArray("comments");
            String before = request.body.optString("before", "");
            int end = comments.length();
            if (!before.isEmpty() && !"0".equals(before)) {
                for (int i = 0; i < comments.length(); i++) {
                    if (before.equals(comments.getJSONObject(i).optString("id"))) {
                        end = i;
                    }
                }
            }
            JSONArray items = new JSONArray();
            int start = Math.max(0, end - COMMENT_PAGE_SIZE);
            for (int i = end - 1; i >= start; i--) {
                items.put(comments.getJSONObject(i));
            }
            return new JSONObject().put("items", items).put("has_more", start > 0);
        });

        // SendCommentTask: {tweet_id, language, text, type} -> {comment}.
        server.register("tweets/comment", request -> {
            JSONObject me = request.requireUser();
            JSONObject tweet = tweetOrFail(request.server, request.require("tweet_id"));
            JSONObject comment = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("user_id", SocialEndpoints.idOf(me))
                    .put("display_name", SocialEndpoints.displayName(me))
                    .put("avatar", me.optString("avatar", ""))
                    .put("text", request.require("text"))
                    .put("type", request.body.optInt("type", 1))
                    .put("time", now());
            tweet.getJSONArray("comments").put(comment);
            return new JSONObject().put("comment", comment);
        });
    }

    static long now() {
        long time = System.currentTimeMillis();
        return CLOCK.updateAndGet(last -> Math.max(last + 1, time));
    }

    /** The tweets of the given authors (all when empty) older than the cursor, newest first. */
    static List<JSONObject> tweetsOf(BackendServer server, List<String> userIds, long before) {
        List<JSONObject> result = new ArrayList<>();
        for (Object value : server.store("tweets").values()) {
            JSONObject tweet = (JSONObject) value;
            if ((userIds.isEmpty() || userIds.contains(tweet.optString("user_id"))) && tweet.optLong("time") < before) {
                result.add(tweet);
            }
        }
        result.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return result;
    }

    /** The tweet as a client sees it: counts, the caller's like, the author's name and avatar. */
    static JSONObject publicTweet(BackendServer server, JSONObject tweet, JSONObject caller) throws JSONException {
        JSONObject copy = new JSONObject(tweet.toString());
        JSONArray likes = tweet.getJSONArray("likes");
        copy.remove("likes");
        copy.put("like_count", likes.length());
        copy.put("liked", caller != null && toSet(likes).contains(SocialEndpoints.idOf(caller)));
        copy.put("comment_count", tweet.getJSONArray("comments").length());
        JSONObject author = server.users().get(tweet.optString("user_id"));
        copy.put("author_name", author != null ? SocialEndpoints.displayName(author) : tweet.optString("user_id"));
        copy.put("author_avatar", author != null ? author.optString("avatar", "") : "");
        // No translation service here: the target language is the source one, so no translation
        // is shown.
        copy.put("target_language", tweet.optString("source_language", ""));
        copy.put("cursor", tweet.optLong("time"));
        return copy;
    }

    private static JSONObject tweetOrFail(BackendServer server, String id) throws BackendServer.Failure {
        Object tweet = server.store("tweets").get(id);
        if (tweet == null) {
            throw new BackendServer.Failure(404, 404, "This post no longer exists");
        }
        return (JSONObject) tweet;
    }

    private static JSONObject ownTweet(BackendServer.Request request, JSONObject me) throws BackendServer.Failure {
        JSONObject tweet = tweetOrFail(request.server, request.require("tweet_id"));
        if (!SocialEndpoints.idOf(me).equals(tweet.optString("user_id"))) {
            throw new BackendServer.Failure(403, 403, "Only the author can change this post");
        }
        return tweet;
    }

    private static Set<String> toSet(JSONArray array) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.optString(i));
        }
        return set;
    }

    /** Writes each uploaded item's bytes (base64 "data", optional "thumbnail_data") to files. */
    private static JSONArray storeMedia(JSONArray uploads) throws JSONException, IOException {
        JSONArray media = new JSONArray();
        if (uploads == null) {
            return media;
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "elnetec-media");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        for (int i = 0; i < uploads.length(); i++) {
            JSONObject upload = uploads.getJSONObject(i);
            JSONObject item = new JSONObject();
            String name = upload.optString("name", "media");
            item.put("type", upload.optInt("type", 2));
            item.put("name", name);
            if (upload.has("data")) {
                byte[] bytes = Base64.getDecoder().decode(upload.getString("data"));
                item.put("path", write(dir, name, bytes));
                item.put("size", bytes.length);
            } else {
                item.put("path", upload.optString("path", ""));
                item.put("size", upload.optLong("size", 0));
            }
            if (upload.has("thumbnail_data")) {
                item.put("thumbnail", write(dir, "thumb_" + name, Base64.getDecoder().decode(upload.getString("thumbnail_data"))));
            } else {
                item.put("thumbnail", item.optString("path"));
            }
            media.put(item);
        }
        return media;
    }

    private static String write(File dir, String name, byte[] bytes) throws IOException {
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(dir, UUID.randomUUID() + "_" + safe);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.toURI().toString();
    }
}
