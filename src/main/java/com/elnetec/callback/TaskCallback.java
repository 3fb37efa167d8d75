package com.elnetec.callback;

import com.elnetec.tasks.ApiTask;

/**
 * Receives the life cycle of an {@link ApiTask} on the main thread: started before the request
 * runs, then either completed with the task's result or failed with the error it raised.
 */
public interface TaskCallback<T> {

    void onTaskStarted(ApiTask task);

    void onTaskCompleted(ApiTask task, T result);

    void onTaskFailed(ApiTask task, Exception exception);
}
