// Stand-in for Xiaomi's statistics SDK com.xiaomi.mistatistic.sdk.MiStatInterface (not served):
// calls that record nothing and send nothing.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

public class MiStatInterface {
	public static void initialize(Context context, String appId, String appKey, String channel) {
	}

	public static void setUploadPolicy(int policy, long interval) {
	}

	public static void recordPageStart(Context context, String pageName) {
	}

	public static void recordPageEnd() {
	}
}
