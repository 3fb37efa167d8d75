// Stand-in for the calling app vendor's closed SDK class com.wjt.extralib.core.Rebind (not served
// here): SMS codes for registration and for moving an account to a new phone number, asked of the
// account server (AccountServer). Listener callbacks run on the main thread.
package com.wjt.extralib.core;

import android.content.ContentValues;

import org.json.JSONObject;

public class Rebind {

	public static class RebindListener {
		public void onStart() {
		}

		public void onFailed(String reason) {
		}

		public void onFinish() {
		}

		public void onGetSmsSuccess() {
		}

		public void onGetOldPhoneCodeSuccess() {
		}

		public void onCheckOldPhoneCodeSuccess() {
		}

		public void onGetNewPhoneCodeSuccess() {
		}

		public void onBindNewPhoneSuccess() {
		}
	}

	private interface Success {
		void run(RebindListener l);
	}

	/** Sends a registration code to the phone. */
	public static void getSMSVerify(String phone, long timestamp, RebindListener l) {
		ContentValues cv = new ContentValues();
		cv.put("phone", phone);
		cv.put("timestamp", timestamp);
		send("smsVerify", cv, l, new Success() {
			public void run(RebindListener l) {
				l.onGetSmsSuccess();
			}
		});
	}

	/** Sends a code to the account's current phone. */
	public static void getOldPhoneCode(RebindListener l) {
		send("rebindOldCode", new ContentValues(), l, new Success() {
			public void run(RebindListener l) {
				l.onGetOldPhoneCodeSuccess();
			}
		});
	}

	public static void checkOldPhoneCode(String code, RebindListener l) {
		ContentValues cv = new ContentValues();
		cv.put("code", code);
		send("rebindCheckOld", cv, l, new Success() {
			public void run(RebindListener l) {
				l.onCheckOldPhoneCodeSuccess();
			}
		});
	}

	/** Sends a code to the new phone (after the old phone's code was checked). */
	public static void getNewPhoneCode(String phone, RebindListener l) {
		ContentValues cv = new ContentValues();
		cv.put("phone", phone);
		send("rebindNewCode", cv, l, new Success() {
			public void run(RebindListener l) {
				l.onGetNewPhoneCodeSuccess();
			}
		});
	}

	public static void bindNewPhone(String code, RebindListener l) {
		ContentValues cv = new ContentValues();
		cv.put("code", code);
		send("rebindBind", cv, l, new Success() {
			public void run(RebindListener l) {
				l.onBindNewPhoneSuccess();
			}
		});
	}

	private static void send(String action, ContentValues cv, final RebindListener l, final Success success) {
		l.onStart();
		Request.send(action, cv, new Request.Answer() {
			public void onAnswer(JSONObject json) {
				if (Request.ok(json)) {
					success.run(l);
				} else {
					l.onFailed(Request.reason(json));
				}
				l.onFinish();
			}
		});
	}
}
