// Stand-in for the calling app vendor's closed SDK class com.wjt.extralib.utils.UserData (not served
// here): the signed-in user's session and the account figures the app last read from the server.
package com.wjt.extralib.utils;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserData {

	private static UserData instance;

	public boolean isLogin;
	public boolean isSplash;
	/** Whether the reflective action-bar calls work on this device. */
	public boolean findMethod;

	public String kcid;
	public String password;
	public String phone;
	/** Basic balance in yuan, e.g. "12.50". */
	public String balance;
	public String callTime;
	public int totalCallTime;
	public int sipCallTime;
	public String validDate;
	public String vipValidTime;
	public String giftbalance;
	public String giftsum;
	public String rebundsum;
	/** Last day ("yyyy-MM-dd") of the caller-id display service, "" when there is none. */
	public String displayTime;
	public String familyValidDate;
	public JSONArray packagelist;
	public String refreshDate;
	/** contact_id of a contact being edited, -1 when none. */
	public long refreshContactDetail = -1;

	public static synchronized UserData getInstance() {
		if (instance == null) {
			instance = new UserData();
		}
		return instance;
	}

	/** True when the caller-id display service is not valid today. */
	public boolean isNoneDisplay() {
		if (displayTime == null || displayTime.length() < 10) {
			return true;
		}
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		return displayTime.substring(0, 10).compareTo(today) < 0;
	}

	/** Forgets the signed-in account. */
	public void clear() {
		isLogin = false;
		kcid = null;
		password = null;
		phone = null;
		balance = null;
		callTime = null;
		totalCallTime = 0;
		sipCallTime = 0;
		validDate = null;
		vipValidTime = null;
		giftbalance = null;
		giftsum = null;
		rebundsum = null;
		displayTime = null;
		familyValidDate = null;
		packagelist = null;
		refreshDate = null;
		refreshContactDetail = -1;
	}

	/** Ends the session: the account is forgotten and the splash state reset. */
	public void exit() {
		clear();
		isSplash = false;
	}
}
