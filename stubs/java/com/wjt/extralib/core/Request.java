// Part of the stand-in for the calling app vendor's closed SDK (com.wjt.extralib.core, not served
// here): sends one action through NetTools on a worker thread and hands the answer to the main thread.
package com.wjt.extralib.core;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.wjt.lib.NetTools;

import org.json.JSONObject;

final class Request {

	interface Answer {
		/** Main thread; json is null when there was no answer. */
		void onAnswer(JSONObject json);
	}

	private Request() {
	}

	static void send(final String action, final ContentValues params, final Answer answer) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread("wjt-" + action) {
			@Override
			public void run() {
				final JSONObject json = NetTools.getInstance().requestAction(action, params);
				main.post(new Runnable() {
					@Override
					public void run() {
						answer.onAnswer(json);
					}
				});
			}
		}.start();
	}

	static boolean ok(JSONObject json) {
		return json != null && json.optInt("result", -1) == 0;
	}

	static String reason(JSONObject json) {
		String r = json == null ? null : json.optString("reason", null);
		return r == null || r.length() == 0 ? "网络请求失败，请重试" : r;
	}
}
