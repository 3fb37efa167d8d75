// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.utils.DownloadUtil (not
// served here): where a downloaded update package of the app is kept.
package com.wjt.lib.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DownloadUtil {

	private static DownloadUtil instance;

	public static synchronized DownloadUtil getInstace() {
		if (instance == null) {
			instance = new DownloadUtil();
		}
		return instance;
	}

	/** The path of the downloaded package when it is there, else null. */
	public String getSavePath(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			return null;
		}
		File apk = new File(dir, context.getPackageName() + ".apk");
		return apk.isFile() ? apk.getAbsolutePath() : null;
	}
}
