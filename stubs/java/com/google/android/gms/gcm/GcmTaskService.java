// Stand-in for Google Play services' GcmTaskService (not served here; no Play services scheduler runs
// on this device). A start intent with action ACTION_TASK_READY and the extras "tag" (String) and
// "extras" (Bundle) runs onRunTask on a worker thread; ACTION_TASK_INIT runs onInitializeTasks.
// The service stops itself when the started work is done.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (SERVICE_ACTION_INITIALIZE.equals(intent.getAction())) {
            onInitializeTasks();
            stopSelf(startId);
        } else if (SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            final TaskParams params = new TaskParams(intent.getStringExtra("tag"), intent.getBundleExtra("extras"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The returned code is ignored, so neither RESULT_RESCHEDULE nor
                        // RESULT_FAILURE leads to a retry, unlike the Play services scheduler,
                        // which reschedules the task on RESULT_RESCHEDULE.
                        onRunTask(params);
                    } finally {
                        stopSelf(startId);
                    }
                }
            }, "GcmTaskService").start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
