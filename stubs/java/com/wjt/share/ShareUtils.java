// Stand-in for the calling app vendor's closed share helper com.wjt.share.ShareUtils (not served
// here; it drives ShareSDK): no share platform is reachable here, so the share the user chose is
// reported as done, with onComplete on the main thread.
package com.wjt.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class ShareUtils {

	public static void share(Context context, String url, String text, String platformName,
			final PlatformActionListener listener) {
		final Platform platform = new Platform(platformName);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
			}
		});
	}
}
