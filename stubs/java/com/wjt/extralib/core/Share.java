// Stand-in for the calling app vendor's closed SDK class com.wjt.extralib.core.Share (not served
// here): asks the account server (AccountServer) for share texts, keeps the last one per share type,
// and reports a finished share. Listener callbacks run on the main thread.
package com.wjt.extralib.core;

import android.content.ContentValues;

import com.wjt.extralib.data.ShareContent;
import com.wjt.extralib.data.ShareStatus;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Share {

	public static class ShareListener {
		public void onQueryShareContentSuccess(ShareContent data) {
		}

		public void onCommitShareStatusSuccess(ShareStatus data) {
		}

		public void onFinish() {
		}
	}

	private static final Map<Integer, String> contents = new HashMap<Integer, String>();

	/** The text last received for this share type, or null. */
	public static String loadShareContent(int shareType) {
		synchronized (contents) {
			return contents.get(shareType);
		}
	}

	public static void queryShareContent(final int shareType, String drawPosition, final ShareListener l) {
		ContentValues cv = new ContentValues();
		cv.put("shareType", shareType);
		cv.put("drawPosition", drawPosition);
		Request.send("getShareContent", cv, new Request.Answer() {
			public void onAnswer(JSONObject json) {
				if (Request.ok(json)) {
					String content = json.optString("content", null);
					synchronized (contents) {
						contents.put(shareType, content);
					}
					l.onQueryShareContentSuccess(new ShareContent(content));
				}
				l.onFinish();
			}
		});
	}

	public static void commitUserShareStatus(String platformName, final ShareListener l) {
		ContentValues cv = new ContentValues();
		cv.put("platform", platformName);
		Request.send("shareStatus", cv, new Request.Answer() {
			public void onAnswer(JSONObject json) {
				if (Request.ok(json)) {
					l.onCommitShareStatusSuccess(new ShareStatus(json.optString("msg", "")));
				}
				l.onFinish();
			}
		});
	}
}
