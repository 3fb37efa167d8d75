/*
 * Base for the registration and login screens. Login results and device-based registration results
 * both go through setUserInfo, which saves the credentials to the default preferences and then
 * calls login. login fills the UserData singleton, opens MainTabActivity and starts
 * ElnetecService. The class can also watch for an incoming SMS in two ways, a broadcast receiver
 * and an observer on the SMS provider. parserMessage reads an account and a password from the
 * first such message and passes them to onSmsReceiver. timoutRunnable is posted on mHandler for
 * SMS_TIME_OUT milliseconds and calls onSmsTimeout unless a parsed SMS or a registration reply
 * removes it first. Subclasses override the empty callback hooks.
 */
package com.elnetec.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.elnetec.R;
import com.elnetec.service.ElnetecService;
import com.elnetec.utils.Tools;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * <注册/登录相关>
 */
public abstract class BaseRLActivity extends AdsActivity {
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String THIS_FILE = "BaseRLActivity";
	/**
	 * Thirty seconds in milliseconds, used as the delay for timoutRunnable by both
	 * autoRegistAction and addSmsListener.
	 */
	public static final int SMS_TIME_OUT = 30000;
	private final int SMSCHANGE = 0;

	private boolean isSMSReceiver;

	/**
	 * Counts SMS arrivals from both the receiver and the observer path. Each path increments it
	 * before calling parserMessage, which only goes on while the count is 1. So the first arrival
	 * is parsed, and a second copy of the same message seen through the other path is ignored.
	 */
	private int smsComing = 0;

	private SmsChangeLis smslis;

	/** 广播接收到短信 **/
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			try {
				if (SMS_RECEIVED_ACTION.equals(action)) {
					Bundle bundle = intent.getExtras();
					// The "pdus" extra holds one raw byte array per message part, and each part is
					// parsed separately. A missing extra or a cast failure is caught below and
					// only printed.
					Object[] pdus = (Object[]) bundle.get("pdus");
					SmsMessage[] message = new SmsMessage[pdus.length];
					for (int i = 0; i < pdus.length; i++) {
						message[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						smsComing++;
						parserMessage(message[i].getDisplayMessageBody());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == SMSCHANGE) {
				// Fetches only the newest unread inbox row: "limit 1" is appended to the sort
				// order "date desc". managedQuery ties the cursor's lifetime to this activity.
				Cursor c = managedQuery(Uri.parse("content://sms/inbox"), null,
						"read=?", new String[] { "0" }, "date desc limit 1");
				if (c != null) {
					try {
						if (c.moveToFirst()) {
							smsComing++;
							parserMessage(c.getString(c.getColumnIndex("body")));
						}
					} catch (Exception e) {
						Log.e(THIS_FILE, "SmsChangeLis_parseSMSException="
								+ e.getMessage());
					}

				}
			}
		}
	};

	/**
	 * Observer registered on the SMS provider. It passes each change to mHandler as an SMSCHANGE
	 * message, and handleMessage then queries the inbox.
	 */
	class SmsChangeLis extends ContentObserver {
		Handler handler;

		public SmsChangeLis(Handler handler) {
			super(handler);
			this.handler = handler;
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i(THIS_FILE, "------SmsChangeLis=success");
			handler.sendEmptyMessage(SMSCHANGE);
		}
	}

	/**
	 * Runs SMS_TIME_OUT after it is posted, unless parserMessage or the autoRegistAction result
	 * removes it first. It logs a "timeout" event and calls the subclass hook.
	 */
	private Runnable timoutRunnable = new Runnable() {
		public void run() {
			commitUEvent("timeout");
			onSmsTimeout();
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		// unregisterReceiver throws for a receiver that was never registered, so the flag set in
		// addSmsListener guards it. Removing timoutRunnable stops onSmsTimeout from firing after
		// the activity is destroyed.
		if (isSMSReceiver) {
			unregisterReceiver(receiver);
		}
		if (smslis != null) {
			getContentResolver().unregisterContentObserver(smslis);
		}
		mHandler.removeCallbacks(timoutRunnable);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** 短信超时 **/
	protected void onSmsTimeout() {
	};

	/** 短信接收回调 **/
	protected void onSmsReceiver(String username, String password) {
	};

	/** 注册失败回调 **/
	protected void onRegistFaild(String message) {
	};

	/** 注册成功回调 **/
	protected void onRegistResult(String phone, boolean isreg) {
	};

	/** 登录失败回调 **/
	protected void onLoginFaild(String message) {
	}

	/**
	 * commit writes the preferences synchronously, so the stored username and password exist
	 * before login runs.
	 */
	private void setUserInfo(String name, String phone, String psw,
			String first, String message) {

		// 保存用户信息
		SharedPreferences.Editor edit = getDefaultPreferences().edit();
		edit.putString("username", name);
		edit.putString("password", psw);
		edit.putString("phone", phone);
		edit.commit();
		login(name, psw, phone, first, message);
	}

	protected void login(String name, String psw, String phone, String first,
			String message) {
		// Other activities are closed before MainTabActivity starts, so it becomes the remaining
		// screen. The service is started with the "cn.tallk.login" action and gets the "first" and
		// "msg" values.
		closeAllActivity();
		UserData.getInstance().isLogin = true;
		UserData.getInstance().password = psw;
		UserData.getInstance().kcid = name;
		UserData.getInstance().phone = phone;
		NetTools.getInstance().setAccount(name, psw);
		final Intent frd = new Intent(this, MainTabActivity.class);
		frd.putExtra("first", first);
		startActivity(frd);
		overridePendingTransition(R.anim.fling_in_right2left,
				R.anim.fling_out_right2left);

		getApp().updateBalance();
		getApp().initData();

		Intent intent = new Intent(this, ElnetecService.class);
		intent.setAction("cn.tallk.login");
		intent.putExtra("first", first);
		intent.putExtra("msg", message);
		startService(intent);

		getDefaultPreferences().getString("username", null);
		getDefaultPreferences().getString("password", null);
	}

	protected void loginAction(final String name, final String psw,
			final String params) {
		createUEvent("login", params);

		// Each login uses its own NetTools instance, so lastResultSuccess and lastResultCode
		// belong to this request. doInBackground runs off the UI thread, and onPostExecute runs
		// back on it.
		final NetTools request = new NetTools();
		AsyncHttp.Handler handle = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				request.setAccount(name, psw);
				return request.requestAction("login");
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				if (request.lastResultSuccess) {
					try {
						// The server's kcid and mobile values are turned into strings with + "". A
						// missing key makes json.get throw; the exception is only printed, so the
						// user is not logged in and no failure callback runs.
						setUserInfo(json.get("kcid") + "",
								json.get("mobile") + "", psw, json.get("first")
										+ "", null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					onLoginFaild(Tools.getJsonReason(json));
				}
				// The event started by createUEvent("login") is closed with the server result code
				// on both success and failure.
				commitUEvent(request.lastResultCode);
			}
		};
		new AsyncHttp(this, handle).execute();
	}

	/** 普通注册（用户输入手机号注册） **/
	protected void registAction(String phone) {
	}

	/** 注册前检测 **/
	protected void checkRegistAction(String phone) {
	}

	protected void autoRegistAction(String phone, Class<?> clazz) {
	}

	/** 通过本地设备信息自动注册（自动注册） **/
	protected void autoRegistAction(final String phone, final long time, final String password, final String vcode) {
		// The timeout is posted before the request and removed when the reply reaches the UI
		// thread.
		mHandler.postDelayed(timoutRunnable, SMS_TIME_OUT);
		createUEvent("regist", phone == null ? "wap" : "device");
		final NetTools nt = new NetTools();
		new Thread() {
			public void run() {

				// Device IDs are read on the worker thread. An empty IMEI becomes "0086" plus the
				// phone, for example "0086" + "13800000000". An empty IMSI becomes "0000". uid
				// joins IMSI, phone and time, for example "0000" + "13800000000" + "123".
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String imei = telephonyManager.getDeviceId();
				if (TextUtils.isEmpty(imei)) {
					imei = "0086" + phone;
				}
				String imsi = telephonyManager.getSubscriberId();
				if (TextUtils.isEmpty(imsi)) {
					imsi = "0000";
				}

				ContentValues attr = new ContentValues();
				attr.put("sn", imsi);
				attr.put("imei", imei);
				attr.put("uid", imsi + phone + time);
				attr.put("phone", phone);
				attr.put("pwd", password);
				attr.put("vcode", vcode);
				attr.put("timestamp", time);
				final JSONObject json = nt.requestAction("smsreg", attr);

				runOnUiThread(new Runnable() {
					public void run() {
						mHandler.removeCallbacks(timoutRunnable);
						dismissProgressDialog();
						try {
							// The reply must contain uid, first, pwd and msg. Only first equal to
							// "1" saves and logs in. Any other value is reported through
							// onRegistFaild as an existing account, while the event is still
							// committed as "success".
							if (nt.lastResultSuccess) {
								// 获取kcid
								String kcid = json.get("uid").toString();
								String first = json.get("first").toString(); // 是否第一次注册
																				// 1是
																				// 0不是
								String psw = json.get("pwd").toString();
								String message = json.get("msg").toString();
								if (!"1".equals(first)) {// 不是第一次注册
									onRegistFaild("您已是注册用户，请用账号登陆");
									commitUEvent("success");
								} else {
									commitUEvent(nt.lastResultCode);
									setUserInfo(kcid, phone, psw, first,
											message);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Checked outside the try, so a failed reply reports its reason even
						// though the success branch did not run.
						if (!nt.lastResultSuccess) {
							commitUEvent("404");
							onRegistFaild(Tools.getJsonReason(json));
						}
					}
				});
			}
		}.start();
	}

	private void addSmsListener() {
		Log.d(THIS_FILE, "进入注册短信监听状态");
		isSMSReceiver = true;
		IntentFilter filter = new IntentFilter(SMS_RECEIVED_ACTION);
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(receiver, filter);
		smslis = new SmsChangeLis(mHandler);
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smslis);
		mHandler.postDelayed(timoutRunnable, SMS_TIME_OUT);
	}

	/** 短信内容解析 **/
	protected synchronized void parserMessage(String body) {

		if (smsComing > 1) {
			return;
		}

		Log.d(THIS_FILE, "短信内容=" + body);
		// Bodies shorter than 10 characters cannot hold both labelled fields and are skipped.
		if (body == null || body.length() < 10) {
			return;
		}

		// The account is the run of digits between its label and the next full-width comma. The
		// password is the shortest non-empty text between its label and the next full-width comma,
		// for example "ab9" when "ab9，" follows the label. If either is missing, nothing is
		// reported.
		Pattern p = Pattern.compile("多聊帐户：(\\d+)，");
		Matcher m = p.matcher(body);
		String username = null;
		if (m.find()) {
			username = m.group(1);
		} else {
			Log.d(THIS_FILE, "无法解析到帐号");
			return;
		}

		p = Pattern.compile("登录密码：(.+?)，");
		m = p.matcher(body);

		String password = null;
		if (m.find()) {
			password = m.group(1);
		} else {
			Log.d(THIS_FILE, "无法解析到密码");
			return;
		}

		// After a successful parse, event "0" is committed and the pending timeout is removed, so
		// onSmsTimeout will not fire.
		onSmsReceiver(username, password);
		commitUEvent("0");
		Log.i(TAG(), "mHandler.removeCallbacks(timoutRunnable)");
		mHandler.removeCallbacks(timoutRunnable);
	}

	public void onBackPressed() {
		super.onBackPressed();
	};

}
