/*
 * Sets up the whole process at start-up. onCreate reads the invite code from the config.properties
 * asset, initialises the statistics SDK, WJT and NetTools with the base URL, invite and version
 * name, and publishes the instance in appContext. It then initialises the place and message
 * helpers and starts ElnetecService. updateBalance refreshes the account fields of the UserData
 * singleton on a worker thread and brackets the request with two broadcasts. initData loads the
 * call log and contacts on two separate threads. sipCall checks a number against the user's own
 * phone and warns about a low balance.
 */
package com.elnetec.activity;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.elnetec.helper.MessageHelper;
import com.elnetec.service.ElnetecService;
import com.elnetec.utils.Tools;
import com.wjt.extralib.WJT;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.HttpRequest;
import com.wjt.lib.NetTools;
import com.wjt.lib.utils.CallLogUtil;
import com.wjt.lib.utils.ContactUtil;
import com.wjt.lib.utils.PlaceUtil;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.util.Properties;

import org.json.JSONObject;

public class ElnetecApplication extends Application {

	private static final String THIS_FILE = "ElnetecApplication";

	/**
	 * Null until onCreate reaches this assignment; afterwards it gives static access to the
	 * application context for code that has no Context of its own.
	 */
	public static ElnetecApplication appContext = null;

	/**
	 * Allows only one refresh thread at a time. It is set on the caller's thread and cleared by
	 * the worker after its final broadcast.
	 */
	private boolean isQueryBalance;

	private int balanceTry;
	private final int tryMax = 10;

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(THIS_FILE, "ElnetecApplication onCreate");

		Properties pp = new Properties();
		try {
			pp.load(getAssets().open("config.properties"));
			// The key is read as spelled, and "0000" is used when it is absent. If the asset
			// cannot be opened, the IOException is logged and INVITE keeps its previous value.
			HttpRequest.INVITE = pp.getProperty("inviete", "0000");
			pp.clear();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Read after the load so it reflects the configured value.
		String invite = HttpRequest.INVITE;
		String version = Tools.getVersionName(ElnetecApplication.this);

		MiStatInterface.initialize(this, "YOUR_MISTAT_APP_ID", "YOUR_MISTAT_APP_KEY", HttpRequest.INVITE);
		MiStatInterface.setUploadPolicy(0, 0L);
		WJT.init(this, "203.0.113.10", 2011, false);
		// WJT.BaseUrl is read only after WJT.init has run.
		NetTools.init(WJT.BaseUrl, invite, version);

		// Set before the helpers and the service start, so they can already reach appContext.
		appContext = this;

		PlaceUtil.init(this);
		MessageHelper.getInstance().init(this);

		startService(new Intent(this, ElnetecService.class));
	}

	public void updateBalance() {
		if (UserData.getInstance().kcid != null && UserData.getInstance().password != null) {
			Log.w(THIS_FILE, " updateBalance searchBalance .isQueryBalance = " + isQueryBalance);
			if (isQueryBalance)
				return;
			isQueryBalance = true;
			new Thread() {
				@Override
				public void run() {
					// The "will.update" broadcast goes out before the request. The "update"
					// broadcast follows the try/catch, so receivers always get both, even when the
					// request fails.
					publishBroadcast("cn.tallk.balance.will.update");
					String kcid = UserData.getInstance().kcid;
					String pwd = UserData.getInstance().password;
					try {
						ContentValues attr = new ContentValues();
						attr.put("uid", kcid);
						attr.put("pwd", pwd);
						JSONObject json = NetTools.getInstance().requestAction("search_account", attr);
						// A missing key throws JSONException, which is caught. Fields assigned
						// before that key keep their new values, while later ones keep their old
						// values.
						if (json != null) {
							UserData.getInstance().balance = json.getString("basicbalance");
							UserData.getInstance().phone = json.getString("phone");
							UserData.getInstance().validDate = json.getString("valid_date");

							UserData.getInstance().callTime = json.getInt("calltime") + "";
							// totalCallTime starts at calltime and then grows by each monthly
							// package's call_time, e.g. calltime 100 plus one such package with
							// 300 gives 400.
							UserData.getInstance().totalCallTime = Integer.parseInt(UserData.getInstance().callTime);
							UserData.getInstance().vipValidTime = json.getString("vip_validtime");
							UserData.getInstance().giftbalance = json.getString("giftbalance");
							UserData.getInstance().giftsum = json.getString("giftsum");
							UserData.getInstance().rebundsum = json.getString("rebundsum");
							UserData.getInstance().displayTime = json.getString("display_vaild_date");
							UserData.getInstance().familyValidDate = (json.isNull("family_valid_date") ? null : json
									.getString("family_valid_date"));
							UserData.getInstance().packagelist = json.getJSONArray("packagelist");

							// The currency suffix is stripped and the balance is divided by 0.1,
							// e.g. "3元" gives 30; the int cast drops any fraction.
							float sipCallTime = Float.parseFloat(UserData.getInstance().balance.replaceAll("元", ""))
									/ 0.1F;
							UserData.getInstance().sipCallTime = (int) sipCallTime;

							if (UserData.getInstance().packagelist != null) {
								int size = UserData.getInstance().packagelist.length();
								for (int i = 0; i < size; ++i) {
									JSONObject pack = UserData.getInstance().packagelist.getJSONObject(i);
									if (pack.getString("packagetitle").equals("包月")) {
										String callTime = pack.getString("call_time");
										UserData.getInstance().totalCallTime += Integer.parseInt(callTime);
									}
								}
							}

							UserData.getInstance().refreshDate = Tools.getCurDate();
							// This clears the same "call.display" flag that DisplayActivity sets
							// after a successful purchase.
							if (UserData.getInstance().isNoneDisplay()) {
								Tools.getUserPreferences(ElnetecApplication.this).edit()
										.putBoolean("call.display", false).commit();
							}
						}
					} catch (Exception e) {
						Log.e(THIS_FILE, "search account error:" + e.toString());
					}
					publishBroadcast("cn.tallk.balance.update");
					// Cleared even after a failure, so the next updateBalance call can run.
					isQueryBalance = false;
				}
			}.start();
		} else {
			Log.w(THIS_FILE, " this userid or password 's null>>>>> ");
		}
	}

	private void publishBroadcast(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * The two loads run concurrently with no ordering between them, and both use appContext, so
	 * they need onCreate to have run first.
	 */
	protected void initData() {
		new Thread() {
			@Override
			public void run() {
				CallLogUtil.getInstance().init(appContext);
			}
		}.start();
		new Thread() {
			@Override
			public void run() {
				ContactUtil.getInstance().initContacts(ElnetecApplication.this, Tools.getCustomContacts(appContext),
						true);
			}
		}.start();

	}

	public void sipCall(String phone) {
		// phone must not be null. Calling the user's own number only shows a toast.
		if (phone.equals(UserData.getInstance().phone)) {
			Toast.makeText(this, "不能呼叫本机号码", Toast.LENGTH_SHORT).show();
		} else {
			double balance = 0;
			// A null balance counts as 0, so no warning is shown; the warning appears only for
			// balances strictly between 0 and 1.
			if (UserData.getInstance().balance != null) {
				balance = Double.parseDouble(UserData.getInstance().balance.replaceAll("元", ""));
			}
			if (balance > 0 && balance < 1) {
				Toast.makeText(this, "尊敬的用户，您的话费余额不足1元，为了确保通话畅通，请及时充值！", Toast.LENGTH_SHORT).show();
			}

			if (Tools.isMobileNumber(phone)) {
				phone = '0' + phone;
			}
		}
	}
}
