// Stand-in for Umeng's com.umeng.analytics.MobclickAgent (the served versions lack onEventDuration):
// analytics calls that record nothing and send nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
	public static void onEventDuration(Context context, String eventId, Map<String, String> map, long duration) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
