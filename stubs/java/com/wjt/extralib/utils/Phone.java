// Stand-in for the calling app vendor's closed SDK class com.wjt.extralib.utils.Phone (not served
// here): places a call through the system phone app.
package com.wjt.extralib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Phone {

	private static Phone instance;

	public static synchronized Phone getInstance() {
		if (instance == null) {
			instance = new Phone();
		}
		return instance;
	}

	/** Calls the number with the system dialer; opens the dial pad when calling is not allowed. */
	public void callBySystem(Context context, String number) {
		Uri uri = Uri.parse("tel:" + number);
		Intent call = new Intent(Intent.ACTION_CALL, uri);
		if (!(context instanceof Activity)) {
			call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(call);
		} catch (SecurityException e) {
			Intent dial = new Intent(Intent.ACTION_DIAL, uri);
			dial.setFlags(call.getFlags());
			context.startActivity(dial);
		}
	}
}
