// Stand-in for Tencent GDT's com.qq.e.ads.splash.SplashAD (old API; the SDK is not served): no ad is
// served here, so the listener gets onNoAD on the main thread.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class SplashAD {

	/** The error code passed to onNoAD: no ad is available. */
	public static final int ERROR_NO_AD = 1;

	public SplashAD(Activity activity, ViewGroup container, String appId, String posId,
			final SplashADListener listener) {
		// The activity, container, appId and posId go unused here, while GDT's SplashAD fetches an
		// ad for posId and shows it in the container.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onNoAD(ERROR_NO_AD);
			}
		});
	}
}
