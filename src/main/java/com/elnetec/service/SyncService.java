/*
 * A started service that runs at most one SyncTask at a time for the signed-in user and stops
 * itself when that task completes or fails. An empty session token stops it at once without
 * syncing.
 */
package com.elnetec.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.elnetec.callback.TaskCallback;
import com.elnetec.session.SessionManager;
import com.elnetec.task.SyncTask;
import com.elnetec.tasks.ApiTask;

/**
 * Brings the signed-in user's friend sets up to date with the XMPP roster in the background
 * (SyncTask), then stops. Without a session there is nothing to sync.
 */
public class SyncService extends Service {

    private SyncTask syncTask;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (TextUtils.isEmpty(SessionManager.getInstance(this).getToken())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Starts that arrive while a sync runs are absorbed: the field stays non-null until a
        // callback clears it, so no second task starts.
        if (syncTask == null) {
            syncTask = new SyncTask(this, new TaskCallback<Object>() {
                @Override
                public void onTaskStarted(ApiTask task) {
                }

                @Override
                public void onTaskCompleted(ApiTask task, Object result) {
                    syncTask = null;
                    // stopSelf() without an id stops the service even if other starts arrived
                    // during the sync; those were absorbed by the running task anyway.
                    stopSelf();
                }

                @Override
                public void onTaskFailed(ApiTask task, Exception exception) {
                    syncTask = null;
                    stopSelf();
                }
            });
            syncTask.execute();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
