// Stand-in for the calling app vendor's closed SDK entry com.wjt.extralib.WJT (not served here):
// init records the application context and the server address it is given; nothing is dialled
// (NetTools is answered by the in-memory AccountServer).
package com.wjt.extralib;

import android.content.Context;

public class WJT {

	/** The account server's base URL as configured by init; recorded only. */
	public static String BaseUrl;

	private static Context context;
	private static String host;
	private static int port;
	private static boolean debug;

	public static void init(Context context, String host, int port, boolean debug) {
		WJT.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		WJT.host = host;
		WJT.port = port;
		WJT.debug = debug;
		BaseUrl = "http://" + host + ":" + port + "/";
	}

	/** The application context given to init, or null before it. */
	public static Context getContext() {
		return context;
	}
}
