/*
 * Builds a tweets/post request from a Tweet: its text (empty when null), its type and visibility,
 * and a media array. In that array every file, and any thumbnail that exists, is read whole into
 * memory and base64-encoded. Progress climbs to 90 while files are encoded. It reaches 100 once
 * the server's post has been parsed and put into the TweetStore. Values reach the optional
 * listener through onProgressUpdate on the main thread.
 */
package com.elnetec.task;

import android.content.Context;
import android.util.Base64;

import com.elnetec.callback.TaskCallback;
import com.elnetec.data.TweetStore;
import com.elnetec.model.MediaItem;
import com.elnetec.model.Tweet;
import com.elnetec.tasks.ApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Posts a new DoTweet post with its photos or video, whose files are uploaded with it. The
 * optional {@link TaskListener} hears the upload progress in percent. The result is the post as
 * the server stored it.
 */
public class PostTweetTask extends ApiTask<Void, Tweet> {

    /** Hears the progress of the upload, 0 to 100. */
    public interface TaskListener {
        /**
         * Called on the main thread with the latest value; with no media, the first value it hears
         * is 100.
         */
        void onProgress(int progress);
    }

    private final Tweet tweet;
    /**
     * May be null; progress is then still published but not forwarded.
     */
    private final TaskListener listener;

    public PostTweetTask(Context context, TaskCallback callback, Tweet tweet) {
        this(context, callback, tweet, null);
    }

    public PostTweetTask(Context context, TaskCallback callback, Tweet tweet, TaskListener listener) {
        super(context, callback);
        this.tweet = tweet;
        this.listener = listener;
    }

    @Override
    protected Tweet call(Void... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("content", tweet.getBody() != null ? tweet.getBody() : "");
        body.put("type", tweet.getType());
        body.put("visibility", tweet.getVisibility());
        body.put("media", uploads(tweet.getMedia()));
        Tweet posted = Tweet.fromJson(post("tweets/post", body).getJSONObject("tweet"));
        TweetStore.getInstance().put(posted);
        publishProgress(100);
        return posted;
    }

    /** The media items with their files' bytes (base64); progress rises to 90 as files are read. */
    JSONArray uploads(List<MediaItem> items) throws Exception {
        JSONArray media = new JSONArray();
        // A null list counts as empty, giving an empty media array and no progress value before
        // 100.
        int count = items == null ? 0 : items.size();
        for (int i = 0; i < count; i++) {
            MediaItem item = items.get(i);
            File file = new File(item.getPath());
            JSONObject upload = new JSONObject();
            upload.put("type", item.getType());
            upload.put("name", file.getName());
            // The whole file is held in memory, once as bytes and again as base64 text about a
            // third larger.
            upload.put("data", Base64.encodeToString(read(file), Base64.NO_WRAP));
            // A thumbnail path that is null, missing or not a regular file is skipped. The media
            // file itself has no such check, so read throws if it is absent and the task fails.
            if (item.getThumbnail() != null && new File(item.getThumbnail()).isFile()) {
                upload.put("thumbnail_data", Base64.encodeToString(read(new File(item.getThumbnail())), Base64.NO_WRAP));
            }
            media.put(upload);
            // count is at least 1 inside the loop, so this never divides by zero. With 3 items,
            // progress goes 30, 60, 90. With 7 items, integer division gives 12, 25, 38, 51, 64,
            // 77, 90.
            publishProgress((i + 1) * 90 / count);
        }
        return media;
    }

    /**
     * Reads a file in 8 KB chunks until end of stream and returns all its bytes; the stream is
     * closed even when reading fails.
     */
    private static byte[] read(File file) throws IOException {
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

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value of each batch is forwarded to the listener.
        if (listener != null && values.length > 0) {
            listener.onProgress(values[0]);
        }
    }
}
