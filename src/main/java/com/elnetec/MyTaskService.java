/*
 * GCM Network Manager task service that sends two heartbeat broadcasts through the application
 * instance on every run. It then posts a log message to the main thread when the tag matches one
 * of two fixed strings, and always returns 0.
 */
package com.elnetec;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class MyTaskService extends GcmTaskService {
    private static final String tag = MyTaskService.class.getSimpleName();

    @Override
    public int onRunTask(TaskParams taskParams) {
        taskParams.getExtras();
        // Both heartbeats are sent for every task, before its tag is checked. This assumes
        // ElneTecApplication.onCreate has already stored the instance.
        ElneTecApplication.getInstance().sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        ElneTecApplication.getInstance().sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

        // onRunTask runs on a background thread, so the Runnables are posted to a Handler on the
        // main looper.
        Handler handler = new Handler(getMainLooper());
        Log.v(tag, "onRunTask");
        // Tags are compared exactly; a task with any other tag gets only the heartbeats.
        if (taskParams.getTag().equals("oneoff|[0,0]")) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Log.v(tag, "ONEOFF executed");

                }
            });
        }else if (taskParams.getTag().equals("repeat|[7200,1800]")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.v(tag, "REPEATING executed");
                }
            });
        }
        // 0 is GcmNetworkManager.RESULT_SUCCESS, so every task reports success whichever branch
        // ran.
        return 0;
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
    }
}
