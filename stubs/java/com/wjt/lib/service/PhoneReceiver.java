// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.service.PhoneReceiver (not
// served here): only its flag is used, marking that a callback call is awaited.
package com.wjt.lib.service;

public class PhoneReceiver {
	public static boolean inCallback;
}
