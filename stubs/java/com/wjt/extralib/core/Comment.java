// Stand-in for the calling app vendor's closed SDK class com.wjt.extralib.core.Comment (not served
// here): asks the account server (AccountServer) whether the "rate the app" award is still open
// for the account. The listener runs on the main thread.
package com.wjt.extralib.core;

import android.content.ContentValues;

import org.json.JSONObject;

public class Comment {

	public static class CommentListener {
		public void onShowCommnet(boolean show) {
		}
	}

	public static void getIsShowComment(final CommentListener l) {
		Request.send("isShowComment", new ContentValues(), new Request.Answer() {
			public void onAnswer(JSONObject json) {
				l.onShowCommnet(Request.ok(json) && "y".equals(json.optString("show")));
			}
		});
	}
}
