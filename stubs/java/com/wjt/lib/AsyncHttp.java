// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.AsyncHttp (not served here):
// runs Handler.doInBackground on a worker thread and hands its result to Handler.onPostExecute on
// the main thread, like an AsyncTask.
package com.wjt.lib;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;

public class AsyncHttp {

	public abstract static class Handler {
		/** Runs on a worker thread. */
		public abstract Object doInBackground();

		/** Runs on the main thread with the value doInBackground returned. */
		public void onPostExecute(Object result) {
		}
	}

	private final Fragment fragment;
	private final Handler handler;

	public AsyncHttp(Context context, Handler handler) {
		this.fragment = null;
		this.handler = handler;
	}

	/** Owned by a fragment: the result is dropped when the fragment is no longer added. */
	public AsyncHttp(Fragment fragment, Handler handler) {
		this.fragment = fragment;
		this.handler = handler;
	}

	public void execute() {
		final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
		new Thread("AsyncHttp") {
			@Override
			public void run() {
				final Object result = handler.doInBackground();
				main.post(new Runnable() {
					@Override
					public void run() {
						if (fragment == null || fragment.isAdded()) {
							handler.onPostExecute(result);
						}
					}
				});
			}
		}.start();
	}
}
