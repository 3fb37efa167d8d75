/*
 * Holds the ad placement IDs as public static string constants, one per ad format (app wall, grid
 * app wall, banner, splash, interstitial, native, native video), plus the app ID.
 */
package com.elnetec.data;

public class Constants {
	public static final String	APPWallPosID			= "YOUR_APPWALL_POS_ID";	// 应用墙PosID
	public static final String	GridAppWallPosID		= "YOUR_APPWALL_POS_ID";	// 应用墙PosID
	public static final String	BannerPosID				= "YOUR_BANNER_POS_ID";	// 横幅位置ID
	public static final String	SplashPosID				= "YOUR_SPLASH_POS_ID";	// 开屏
	public static final String	InterteristalPosID		= "YOUR_INTERSTITIAL_POS_ID";
	public static final String	NativePosID				= "YOUR_NATIVE_POS_ID";
	public static final String	NativeVideoPosID		= "YOUR_NATIVE_VIDEO_POS_ID";
	public static final String	APPID					= "YOUR_APP_ID";
}
