/*
 * Builds one JSON body holding the post id, the text, the visibility and every media file, each
 * read whole and Base64 encoded. It posts that body to "tweets/update" and parses the returned
 * "tweet". The parsed post is put into TweetStore before the local broadcast, so receivers that
 * read the store already find the new version.
 */
package com.elnetec.h;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.callback.TaskCallback;
import com.elnetec.data.TweetStore;
import com.elnetec.model.MediaItem;
import com.elnetec.model.Tweet;
import com.elnetec.tasks.ApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Edits one of the user's posts: new text and visibility, and new media when given (their files
 * are uploaded). The stored post is broadcast as {@code com.elnetec.TWEET_UPDATED} (extra
 * "tweet") and is the result.
 */
public class UpdateTweetTask extends ApiTask<Void, Tweet> {
    private final String tweetId;
    private final String content;
    private final int visibility;
    private final List<MediaItem> mediaItems;

    public UpdateTweetTask(Context context, TaskCallback callback, String tweetId, String content, int visibility,
                           List<MediaItem> mediaItems) {
        super(context, callback);
        this.tweetId = tweetId;
        this.content = content;
        this.visibility = visibility;
        this.mediaItems = mediaItems;
    }

    @Override
    protected Tweet call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("tweet_id", tweetId);
        body.put("content", content);
        body.put("visibility", visibility);
        JSONArray media = new JSONArray();
        // A null list sends an empty "media" array. Each file is read fully into memory before
        // encoding, and Base64 turns every 3 bytes into 4 characters, so a 3000 byte image becomes
        // 4000 characters.
        for (int i = 0; mediaItems != null && i < mediaItems.size(); i++) {
            MediaItem item = mediaItems.get(i);
            File file = new File(item.getPath());
            JSONObject upload = new JSONObject();
            upload.put("type", item.getType());
            upload.put("name", file.getName());
            // NO_WRAP keeps the Base64 text free of line breaks.
            upload.put("data", Base64.encodeToString(read(file), Base64.NO_WRAP));
            media.put(upload);
        }
        body.put("media", media);
        Tweet tweet = Tweet.fromJson(post("tweets/update", body).getJSONObject("tweet"));
        TweetStore.getInstance().put(tweet);
        Intent intent = new Intent("com.elnetec.TWEET_UPDATED");
        intent.putExtra("tweet", tweet);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return tweet;
    }

    /**
     * Copies the file in 8192 byte chunks until read returns -1; try-with-resources closes the
     * stream even when a read throws.
     */
    private static byte[] read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }
}
