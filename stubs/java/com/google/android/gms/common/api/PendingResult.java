// Stand-in for Google Play services' PendingResult (not served here): a result computed on this device,
// handed to the callback on the main thread, as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    public R await() {
        // Returns at once; Play services' await blocks until the result arrives.
        return result;
    }
}
