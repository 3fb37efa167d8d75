/*
 * Lets the user buy the outgoing caller-number display feature and switch its auto-renewal on or
 * off. The buy button opens a confirmation dialog whose confirm index starts palpay, which sends
 * "manualDisplayPay". The checkbox and its surrounding row call autoPay, which sends
 * "autoDisplayPay" with operator on or off. Each request runs in an AsyncTask background step, and
 * its result is handled on the UI thread in onPostExecute. The last accepted auto-renew state is
 * kept in user preferences under PREFS_AUTO_TAG and restored into the checkbox by init.
 */
package com.elnetec.activity;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;

import org.json.JSONObject;

public class DisplayActivity extends BaseActivity implements View.OnClickListener {

	private final static String THIS_FILE = "DisplayActivity";
	private final static String PREFS_AUTO_TAG = "display.auto.tag";

	/**
	 * Used only in the confirmation text; the payment request itself carries no amount.
	 */
	private String money;
	private CheckBox autobuyCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_display);
		setCustomTitle(getActivityTitleId(), true);

		init();
	}

	private void init() {
		findViewById(R.id.btn_buy).setOnClickListener(this);
		autobuyCheckBox = (CheckBox) findViewById(R.id.cb_autopay);
		autobuyCheckBox.setOnClickListener(this);
		autobuyCheckBox.setChecked(getUserPreferences().getBoolean(PREFS_AUTO_TAG, false));

		findViewById(R.id.llyt_autopay).setOnClickListener(this);

		// An empty VIP valid time means the user is not VIP and sees 8; any non-empty value shows
		// 6.
		if (UserData.getInstance().vipValidTime.length() == 0) {
			money = "8";
		} else {
			money = "6";
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_buy:
			BaseDialog dialog = showDialog("开通去电显号需要从您的剩余话费中扣除" + money + "元, 您确定开通去电显号功能吗?", "取消", new String[] { "确定" });
			dialog.setListener(new BaseDialog.ActionListener() {

				@Override
				public void onClick(BaseDialog dialog, int buttonIndex) {
					// Only index 1 starts the payment; any other index does nothing here.
					if (buttonIndex == 1)
						palpay(DisplayActivity.this);
				}
			});
			break;
		case R.id.cb_autopay:
			// The CheckBox has already toggled itself before this listener runs, so isChecked is
			// the newly requested state.
			boolean on = autobuyCheckBox.isChecked();
			autoPay(this, on, true);
			break;
		case R.id.llyt_autopay:
			// Clicks on the row do not reach the checkbox, so the row toggles it by hand and sends
			// the new state.
			autobuyCheckBox.setChecked(!autobuyCheckBox.isChecked());
			autoPay(this, autobuyCheckBox.isChecked(), true);
			break;
		}
	}

	private void query(Context context) {
		showProgressDialog("", "正在查询...", true, true);
		new AsyncTask<String, String, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... params) {
				return NetTools.getInstance().requestAction("searchDisplayValidDate");
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				dismissProgressDialog();
				super.onPostExecute(json);
				if (json != null) {
					try {
						json.getInt("result");
					} catch (Exception e) {
						Log.e(THIS_FILE, "query error:" + e.toString());
					}
				}
			}
		}.execute("");
	}

	private void palpay(final Context context) {
		showProgressDialog("", "正在为您续费...", true, true);
		new AsyncTask<String, String, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... params) {
				return NetTools.getInstance().requestAction("manualDisplayPay");
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				dismissProgressDialog();
				String reason = "";
				// Starts at -1 so that a null or malformed response, whose exception is caught,
				// falls through to the generic reason dialog.
				int result = -1;
				try {
					reason = Tools.getJsonReason(json);
					result = json.getInt("result");
					if (result == 0) {
						reason = "恭喜！续费成功!";
						// On success the balance is refreshed, the current auto-renew choice is
						// re-sent silently (tips false), and the "call.display" flag is set.
						getApp().updateBalance();
						autoPay(context, autobuyCheckBox.isChecked(), false);
						getUserPreferences().edit().putBoolean("call.display", true).commit();
					}
				} catch (Exception e) {
					Log.e(THIS_FILE, "palpay error:" + e.toString());
				}
				// Result 43 gets a dialog suggesting a top-up; its confirm index slides to tab 2
				// of MainTabActivity.
				if (result == 43) {
					BaseDialog dialog = showDialog("您的话费不足, 建议您先充值", "我知道了", new String[] { "立即充值" });
					dialog.setListener(new BaseDialog.ActionListener() {

						@Override
						public void onClick(BaseDialog dialog, int buttonIndex) {
							if (buttonIndex == 1) {
								slideActivity(DisplayActivity.this, "MainTabActivity", 2);
							}
						}
					});
				} else {
					showDialog("提示", reason);
				}
			}
		}.execute("");
	}

	/**
	 * tips controls both the progress dialog and the failure dialog, so palpay's follow-up call
	 * shows neither.
	 */
	private void autoPay(final Context context, final boolean on, final boolean tips) {
		if (tips) {
			showProgressDialog("", on ? "正在开启..."
					: "正在关闭...", true, true);
		}
		new AsyncTask<String, String, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... params) {
				ContentValues values = new ContentValues();
				values.put("operator", on ? "on" : "off");
				return NetTools.getInstance().requestAction("autoDisplayPay", values);
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				dismissProgressDialog();
				String reason = "";
				try {
					reason = Tools.getJsonReason(json);
					// The preference is written only on result 0, and the method then returns
					// before any dialog is shown. On failure, with tips, the server's reason is
					// shown, and the stored value keeps the previous state.
					if (json.getInt("result") == 0) {
						if (on)
							reason = "开启自动续费成功!";
						else
							reason = "关闭自动续费成功!";
						getUserPreferences().edit().putBoolean(PREFS_AUTO_TAG, on).commit();
						return;
					}
				} catch (Exception e) {
					Log.e(THIS_FILE, "autoPay error:" + e.toString());
				}
				if (tips)
					showDialog("提示", reason);
			}
		}.execute();
	}

	@Override
	public int getActivityTitleId() {
		return R.string.display_title;
	}
}
