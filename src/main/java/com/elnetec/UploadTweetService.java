/*
 * Queues tweets that arrive as local TWEET_UPLOAD broadcasts and posts them one at a time with
 * PostTweetTask, showing progress in notification id 1. tweets holds the whole batch and
 * completedCount indexes the next tweet to post. Each success or failure advances the index and
 * starts the next task until the batch is done, then the list is cleared and the notification
 * cancelled. The receiver is registered in onCreate and unregistered in onDestroy, so tweets are
 * accepted only while the service is alive.
 */
package com.elnetec;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.callback.TaskCallback;
import com.elnetec.api.error.ApiException;
import com.elnetec.model.Tweet;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.PostTweetTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadTweetService extends Service implements TaskCallback,
        PostTweetTask.TaskListener {

    /**
     * One builder is reused across updates; only the title and progress change between notify
     * calls.
     */
    NotificationCompat.Builder notificationBuilder;
    /**
     * Number of tweets in the current batch that have finished, whether posted or failed; it
     * doubles as the index of the next tweet to post.
     */
    int completedCount = 0;
    List<Tweet> tweets;
    NotificationManager notificationManager;

    // broadcast receiver
    BroadcastReceiver uploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Tweet tweet = (Tweet) intent.getSerializableExtra("tweet");
            tweets.add(tweet);
            // Only a tweet arriving at an empty queue starts a task. Later arrivals wait and are
            // picked up by the onTaskCompleted/onTaskFailed chain through completedCount.
            if (tweets.size() == 1) {
                // A new batch starts from an empty list, so the counter is reset before the first
                // task.
                completedCount = 0;
                new PostTweetTask(context, UploadTweetService.this, tweet,
                        UploadTweetService.this).execute();
            }
        };
    };

    /**
     * An ApiException shows its own message; an IOException shows the network-error string;
     * anything else shows the unknown-error string.
     */
    private void showError(Throwable throwable) {
        (throwable instanceof ApiException
                ? Toast.makeText(this, throwable.getMessage(), Toast.LENGTH_LONG)
                : Toast.makeText(
                        this,
                        throwable instanceof IOException ? R.string.msg_network_error : R.string.msg_unknown_error,
                        Toast.LENGTH_LONG)).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        tweets = new ArrayList<>();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        // The notification is not cleared on tap; it is removed only by the cancel calls once the
        // batch ends.
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentTitle(getString(R.string.txt_posting_tweet));
        notificationBuilder.setContentText(getString(R.string.txt_upload_inprogress));
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small);

        // register receiver
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(uploadReceiver,
                        new IntentFilter(
                                "com.elnetec.TWEET_UPLOAD"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it, and
        // the in-memory queue is then gone.
        return START_NOT_STICKY;
    }

    @Override
    public void onProgress(int progress) {
        // Determinate progress out of 100; with completedCount 1 and 3 queued tweets the title
        // ends in "2/3".
        notificationBuilder.setProgress(100, progress, false);
        notificationBuilder.setContentTitle(getString(R.string.txt_posting_tweet) + " "
                + (completedCount + 1) + "/" + tweets.size());
        notificationManager.notify(1, notificationBuilder.build());
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        // Shows an indeterminate bar until the first onProgress call reports a percentage.
        notificationBuilder.setProgress(0, 0, true);
        notificationBuilder.setContentTitle(getString(R.string.txt_posting_tweet) + " "
                + (completedCount + 1) + "/" + tweets.size());
        notificationManager.notify(1, notificationBuilder.build());
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception e) {
        // A failure still counts as finished, so the batch moves on instead of retrying the same
        // tweet.
        completedCount++;
        showError(e);
        // Example: A arrives and starts a task, then B and C queue up (size 3). A fails, so the
        // count becomes 1 and B starts. B and C complete, the count reaches 3, the list is cleared
        // and notification 1 is cancelled.
        if (completedCount >= tweets.size()) {
            tweets.clear();
            notificationManager.cancel(1);
        } else {
            new PostTweetTask(this, this, tweets.get(completedCount),
                    this).execute();
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        completedCount++;
        // The task result is the posted Tweet, which is broadcast locally as TWEET_ADDED for
        // listeners in the app.
        Tweet tweet = (Tweet) result;
        Intent intent = new Intent("com.elnetec.TWEET_ADDED");
        intent.putExtra("tweet", tweet);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (completedCount >= tweets.size()) {
            tweets.clear();
            notificationManager.cancel(1);
        } else {
            new PostTweetTask(this, this, tweets.get(completedCount),
                    this).execute();
        }
    }
}
