// Stand-in for the calling app vendor's closed SDK class com.wjt.extralib.utils.Utils (not served
// here): input checks used by registration.
package com.wjt.extralib.utils;

public class Utils {

	/** An 11-digit mainland mobile number. */
	public static boolean isPhoneNumber(String phone) {
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/** Letters and digits only. */
	public static boolean judgeNum(String text) {
		return text != null && text.matches("[A-Za-z0-9]+");
	}
}
