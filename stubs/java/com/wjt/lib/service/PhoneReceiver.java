// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.service.PhoneReceiver (not
// served here): a receiver of the phone state. The flag marks that a callback call is awaited;
// while it is set, the phone going off-hook (the callback call answered) is announced with
// "com.wjt.phone.offhook".
package com.wjt.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver {
	public static boolean inCallback;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (inCallback && TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
			context.sendBroadcast(new Intent("com.wjt.phone.offhook"));
		}
	}
}
