// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.HttpRequest (not served here):
// holds the invite (channel) code the app reads from config.properties.
package com.wjt.lib;

public class HttpRequest {
	public static String INVITE = "0000";
}
