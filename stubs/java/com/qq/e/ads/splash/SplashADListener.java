// Stand-in for Tencent GDT's com.qq.e.ads.splash.SplashADListener (old API; the SDK is not served).
package com.qq.e.ads.splash;

public interface SplashADListener {
	void onADClicked();

	void onADDismissed();

	void onADPresent();

	void onNoAD(int errorCode);
}
