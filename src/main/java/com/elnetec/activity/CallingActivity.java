/*
 * Screen shown while a callback call is placed. It takes the number from the "phone" extra or the
 * intent data, then normalizes it. It shows the contact's name, round photo and area, and animates
 * a row of dots. A worker thread sends a "call" request with the stored credentials, and
 * parserResult handles the reply on the UI thread. On success it arms PhoneReceiver.inCallback; on
 * failure it shows a dialog that closes the screen. A 20-second MESSAGE_TIMEOUT closes it too, as
 * does any resume after a pause.
 */
package com.elnetec.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;
import com.wjt.lib.service.PhoneReceiver;
import com.wjt.lib.utils.CallLogUtil;
import com.wjt.lib.utils.ContactUtil;

import org.json.JSONObject;

public class CallingActivity extends BaseActivity {

	private static final String THIS_FILE = "CallingActivity";
	private static final int MESSAGE_HANDUP = 0;
	private static final int MESSAGE_TIMEOUT = 1;
	private boolean appisHide;

	private int CALLBACK_TIMEOUT = 20000;
	private String phone = "";
	private String name = "";
	private TextView areaTextView;
	private TextView nameTextView;
	private ImageView imgPerson;
	private ImageView wheelImageView;
	private boolean onpause;
	private boolean receiverRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(THIS_FILE, "savedInstanceState = " + savedInstanceState);
		// A screen recreated from saved state closes at once instead of sending a second call
		// request.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.layout_calling);
			IntentFilter filter = new IntentFilter(
					"com.wjt.phone.offhook");
			registerReceiver(receiver, filter);
			receiverRegistered = true;
			// Without a network, init is skipped, so no request, animation or timeout is started.
			// The offhook receiver is still registered for onDestroy to remove.
			if (!Tools.isNetworkAvailable()) {
				showNetworkException(true);
				return;
			}
			init();
		}
	}

	private void init() {
		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		// With no "phone" extra, the number comes from the intent's data URI. appisHide then makes
		// onResume hide the app when it closes the screen.
		if (phone == null) {
			appisHide = true;
			phone = intent.getData().toString();
		}
		phone = ContactUtil.filterNumber(phone);
		// A 16-digit number that starts with 12593 or 17951 loses those 5 digits. For example,
		// "12593" + "13800138000" becomes "13800138000".
		if (phone.length() == 16) {
			String s = phone.substring(0, 5);
			if (s.equals("12593") || s.equals("17951")) {
				phone = phone.substring(5);
			}
		}
		
		ImageView ivdisplay = (ImageView) findViewById(R.id.iv_display);
		boolean displayEnable = getUserPreferences().getBoolean(
				"call.display", false);
		// The closed-eye icon is shown when UserData reports no display or the "call.display"
		// preference is off.
		if (UserData.getInstance().isNoneDisplay() || !displayEnable) {
			ivdisplay.setImageResource(R.drawable.bg_dialback_eye_close);
		} else {
			ivdisplay.setImageResource(R.drawable.bg_dialback_eye);
		}

		nameTextView = (TextView) findViewById(R.id.txt_call_name);
		areaTextView = (TextView) findViewById(R.id.txt_Location_Info);
		imgPerson = (ImageView) findViewById(R.id.img_person);
		String area;
		// A known contact supplies the name, a rounded head image and its area for the number.
		// Otherwise PhoneData gives the area and a formatted number as the name.
		ContactData cd = ContactUtil.getInstance().getContactData(phone);
		if (cd != null) {
			nameTextView.setText(cd.name);
			Bitmap headimage = cd.getHeadImage();
			if (headimage != null) {
				Bitmap roundheadbitmap = Tools.toRoundBitmap(headimage);
				imgPerson.setImageBitmap(roundheadbitmap);
			}
			area = cd.getAreaByPhone(phone);
		} else {
			PhoneData pd = new PhoneData();
			pd.setPhone(phone);
			area = pd.getArea();
			nameTextView.setText(pd.getDisplayPhone());
		}
		areaTextView.setText(area);

		point();

		callOutAction();

		mHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, CALLBACK_TIMEOUT);
	}

	private Runnable runnabletime;
	/** 当前点 **/
	int curIndex = 0;

	/**
	 * <动画效果>
	 */
	private void point() {
		final LinearLayout layPoint = (LinearLayout) findViewById(R.id.layPoint);
		// Each tick lights the dot at curIndex, dims the rest, and reschedules itself after 1000
		// ms. curIndex wraps to 0 at the child count, so three dots cycle 0, 1, 2, 0.
		runnabletime = new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < layPoint.getChildCount(); i++) {
					ImageView iv = (ImageView) layPoint.getChildAt(i);
					if (curIndex == i) {
						iv.setImageResource(R.drawable.bg_dialback_pointlinght);
					} else {
						iv.setImageResource(R.drawable.bg_dialback_point);
					}
				}
				curIndex++;
				mHandler.postDelayed(this, 1000);
				if (curIndex == layPoint.getChildCount()) {
					curIndex = 0;
				}
			}
		};
		mHandler.post(runnabletime);
	}

	@Override
	protected void onPause() {
		super.onPause();
		onpause = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once the screen has been paused, for example by the incoming callback's call screen,
		// returning to it closes it.
		if (onpause) {
			finish();
			if (appisHide) {
				Tools.hideApp(this);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_TIMEOUT: // 超时
				commitUEvent("timeout");
				finish();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the callback flag set by phoneListener and stops the timeout and the dot
		// animation. The receiver is unregistered only if onCreate registered it.
		PhoneReceiver.inCallback = false;
		mHandler.removeMessages(MESSAGE_TIMEOUT);
		mHandler.removeCallbacks(runnabletime);
		if (receiverRegistered) {
			unregisterReceiver(receiver);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.wjt.phone.offhook".equals(action)) {
				commitUEvent("0");
				Log.i(THIS_FILE, "----------自动接听成功--------");
			}
		}
	};

	private void callOutAction() {
		createUEvent("call", "normal");
		new Thread() {
			public void run() {
				ContentValues attr = new ContentValues();
				// Credentials are read on the worker thread and sent even if null. The null check
				// runs only on the UI thread after the reply.
				final String pwd = getDefaultPreferences().getString(
						"password", null);
				final String kcid = getDefaultPreferences().getString(
						"username", null);
				String isEnable = getUserPreferences().getBoolean(
						"call.display", false) ? "on"
						: "off";
				attr.put("uid", kcid);
				attr.put("pwd", pwd);
				attr.put("called_number", phone);
				attr.put("display", isEnable);
				final JSONObject json = NetTools.getInstance().requestAction(
						"call", attr);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Missing stored credentials send the user to LoginActivity and ignore the
						// reply.
						if (pwd == null || kcid == null) {
							showToast(R.string.calling_nologin);
							gotoActivity(LoginActivity.class);
							finish();
							return;
						}
						parserResult(json);
					}
				});
			}
		}.start();
	}

	private void parserResult(JSONObject json) {
		// The timeout may already have finished the screen, and then the reply is dropped.
		if (isFinishing()) {
			return;
		}
		String reason = "网络请求失败, 请重试";
		try {
			if (json == null) {
				commitUEvent("404");
			} else {
				reason = Tools.getJsonReason(json);
				String resultObject = json.get("result") + "";
				commitUEvent(resultObject);
				// "0" and "-6" both start listening for the callback; "-6" also toasts the server
				// reason. Other codes fall through to the dialog: "-1" shows the no-balance text,
				// and "-3" shows a 400-number message or the empty-number text. Any other code
				// keeps the server reason. A null reply keeps the default message and logs "404".
				if ("0".equals(resultObject)) {// 回拨请求成功, 监听来电
					phoneListener();
					return;
				}

				Log.i("calljson", reason);
				if ("-6".equals(resultObject)) {// 自动挂断
					phoneListener();
					showToast(reason);
					return;
				}

				commitUEvent(resultObject);
				if ("-1".equals(resultObject)) {
					reason = getResources().getString(R.string.calling_nobalance);
				} else if ("-3".equals(resultObject)) {
					if (phone.replace("tel:", "").startsWith("400")) {
						reason = "很抱歉，"	+ getResources().getString(R.string.app_name) + "暂不支持拨打400电话！";
					} else {
						reason = getResources().getString(
								R.string.calling_nullnum);
					}
				}
			}
			showDialog(reason).setListener(
					new BaseDialog.ActionListener() {
						@Override
						public void onClick(BaseDialog dialog, int which) {
							finish();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void phoneListener() {
		CallLogUtil.getInstance().insert(phone, name);
		Log.i(THIS_FILE, "回拨请求成功, 监听来电");
		// inCallback follows the "auto.handup" preference, which defaults to true. The broadcast
		// asks listeners to clear the keypad number.
		PhoneReceiver.inCallback = getDefaultPreferences().getBoolean(
				"auto.handup", true);
		Intent intent = new Intent("cn.tallk.clear.kepadnum");
		sendBroadcast(intent);
	}

	@Override
	public int getActivityTitleId() {
		return R.string.title_calling;
	}

	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		// The menu key is consumed, and back closes the screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyUp(keyCode, event);
	}
}
