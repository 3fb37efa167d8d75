/*
 * Runs the daily check-in screen. init shows the totals cached in user preferences and then calls
 * queryAction, which fetches current totals from the server, caches them and redraws them with
 * updateInfo. The sign-in button calls checkInAction, which updates the counters locally on
 * success and offers the VIP dialog on every 30th consecutive day. Both requests run credentials
 * from default preferences through AsyncHttp and bracket the call with createUEvent/commitUEvent.
 * The reminder checkbox persists its state and notifies the server in the background.
 */
package com.elnetec.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SigninActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * User-preference keys for the last known totals, written after a successful query and read at
	 * startup so the screen is filled before the server replies.
	 */
	private static final String PREV_TOTAL_AWARD = "signin.prev.total";
	private static final String PREV_CONTINUE_DAY = "signin.prev.continueDay";
	private static final String PREV_TOTAL_DATA = "signin.prev.totalData";
	private static final String PREV_TOTAL_VIP = "signin.prev.totalVip";

	int totalData, continueDay, totalAward, totalVip;

	/**
	 * Set from the server's "hadCheck" flag or after a successful check-in; when true, updateInfo
	 * disables the button.
	 */
	boolean hadCheck;

	private CheckBox checkBox;

	private Button btnSign;

	/**
	 * Twenty-nine day cells followed by the VIP cell; the order must match ivs, because updateInfo
	 * marks cells by index.
	 */
	int[] ids = { R.id.sing0, R.id.sing1, R.id.sing2, R.id.sing3, R.id.sing4, R.id.sing5, R.id.sing6, R.id.sing7,
			R.id.sing8, R.id.sing9, R.id.sing10, R.id.sing11, R.id.sing12, R.id.sing13, R.id.sing14, R.id.sing15,
			R.id.sing16, R.id.sing17, R.id.sing18, R.id.sing19, R.id.sing20, R.id.sing21, R.id.sing22, R.id.sing23,
			R.id.sing24, R.id.sing25, R.id.sing26, R.id.sing27, R.id.sing28, R.id.sing_vip };

	private ImageView[] ivs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_signin);
		init();
	}

	void init() {
		setCustomTitle(getActivityTitleId(), true);
		// 设置显示界面比例
		LinearLayout linSign = (LinearLayout) findViewById(R.id.linsign);
		// The sign grid's height comes from Tools.getWindowsWidth(0.75), with its width matching
		// the parent.
		LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Tools.getWindowsWidth(0.75));
		linSign.setLayoutParams(param1);

		ivs = new ImageView[ids.length];
		for (int i = 0, size = ids.length; i < size; i++) {
			ivs[i] = (ImageView) findViewById(ids[i]);
		}

		btnSign = (Button) findViewById(R.id.btn_signin);
		
		btnSign.setOnClickListener(this);
		findViewById(R.id.sing_vip).setOnClickListener(this);

		checkBox = (CheckBox) findViewById(R.id.cb_signin);
		// Reminders default to on when the preference has never been saved.
		checkBox.setChecked(getDefaultPreferences().getBoolean("remind_signin", true));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getDefaultPreferences().edit().putBoolean("remind_signin", isChecked).commit();
				// Passes the inverse of the box, so checking sends "n" and unchecking sends "y".
				remindToHost(SigninActivity.this, !isChecked);
			}
		});

		// Tapping the whole row toggles the checkbox through onClick, which fires the same
		// listener.
		findViewById(R.id.llyt_signin).setOnClickListener(this);

		totalAward = getUserPreferences().getInt(PREV_TOTAL_AWARD, 0);
		totalData = getUserPreferences().getInt(PREV_TOTAL_DATA, 0);
		totalVip = getUserPreferences().getInt(PREV_TOTAL_VIP, 0);
		continueDay = getUserPreferences().getInt(PREV_CONTINUE_DAY, 0);
		updateInfo();

		// Runs after updateInfo, so the cached figures stay visible until the server answers.
		queryAction();
	}

	private void showQueryFaildDialog(String msg) {
		// Skips the dialog when the activity is closing, since the reply can arrive after the user
		// left.
		if (!isFinishing()) {
			BaseDialog dialog = showDialog(msg, "返回", new String[] { "重试" });
			dialog.setListener(new BaseDialog.ActionListener() {

				@Override
				public void onClick(BaseDialog dialog, int which) {
					// Button 0 is "返回" and leaves the screen; any other button retries the query.
					if (which == 0) {
						finish();
					} else {
						queryAction();
					}
				}

			});
		}
	}

	private void queryAction() {
		showProgressDialog("", "正在连接服务器...", true, false);
		// Opens an analytics event that commitUEvent closes with the result code in onPostExecute.
		createUEvent("checkin", "query");
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {

			@Override
			public Object doInBackground() {
				SharedPreferences sp = getDefaultPreferences();
				// Missing credentials are sent as null values.
				String userid = sp.getString("username", null);
				String password = sp.getString("password", null);

				ContentValues cv = new ContentValues();
				cv.put("uid", userid);
				cv.put("pwd", password);

				return NetTools.getInstance().requestAction(
						"QueryCheck_In", cv);
			}

			@Override
			public void onPostExecute(Object data) {
				dismissProgressDialog();
				JSONObject json = (JSONObject) data;
				String msg = null, result = null;
				boolean succ = false;
				try {
					// Read before the null check, so the failure dialog shows whatever reason
					// Tools.getJsonReason gives.
					msg = Tools.getJsonReason(json);
					if (json != null) {
						int ret = json.getInt("result");
						result = String.valueOf(ret);
						// Any nonzero result leaves succ false and brings up the retry dialog.
						if (ret == 0) {
							succ = true;
							totalData = json.getInt("totalDay");
							totalAward = json.getInt("totalAward");
							continueDay = json.getInt("continueDay");
							totalVip = json.getInt("totalVip");
							hadCheck = json.getString("hadCheck").equals("y");

							// Formats the current hour as ten digits and keeps the first eight,
							// giving an eight-digit year-month-day integer that fits an int.
							int time = Integer.parseInt(
									Tools.Date2String(new Date(), "yyyyMMddHH").substring(0, 8));

							// Cached per user so the next visit starts from these numbers.
							SharedPreferences.Editor te = getUserPreferences().edit();
							te.putInt("prev_signin", time);
							te.putInt(PREV_TOTAL_AWARD, totalAward);
							te.putInt(PREV_CONTINUE_DAY, continueDay);
							te.putInt(PREV_TOTAL_DATA, totalData);
							te.putInt(PREV_TOTAL_VIP, totalVip);
							te.commit();
							updateInfo();
							getApp().updateBalance();
						}
					}

				} catch (Exception e) {
					// Any JSON error is recorded as 886 in the event; the reason text is kept.
					result = "886";
				}
				// Always sent; the result is null when the reply was null.
				commitUEvent(result);

				if (!succ) {
					showQueryFaildDialog(msg);
				}
			}
		};

		new AsyncHttp(this, handler).execute();
	}

	private void updateInfo() {

		((TextView) findViewById(R.id.tvsigntotalday)).setText("" + totalData + "天");
		((TextView) findViewById(R.id.tvsigntotaltime)).setText("" + totalAward + "分钟");
		((TextView) findViewById(R.id.tvsignseriday)).setText("" + continueDay + "天");
		((TextView) findViewById(R.id.tvgotvipday)).setText("" + totalVip + "天");
		// Cells before this index get the checked image: continueDay 35 gives 5, marking cells 0
		// to 4; this method only ever sets the checked image and never resets it.
		int showIndex = continueDay % 30;
		for (int i = 0; i < Math.min(showIndex, ids.length); i++) {
			ivs[i].setImageResource(R.drawable.ic_checkined);
		}
		// On an exact multiple of 30 (30, 60, ...) showIndex is 0, so all 30 cells are marked and
		// the VIP cell gets its own icon.
		if (continueDay / 30 > 0) {
			if (showIndex == 0) {
				for (int i = 0; i < ids.length; i++) {
					ivs[i].setImageResource(R.drawable.ic_checkined);
				}
				((ImageView) findViewById(R.id.sing_vip)).setImageResource(R.drawable.sign_icon_54);
			}

		}
		// Once set, the button stays disabled for the life of this screen.
		if (hadCheck) {
			btnSign.setBackgroundResource(R.drawable.bg_purplelight);
			btnSign.setText("已签到");
			btnSign.setTextColor(getResources().getColor(R.color.progray));
			btnSign.setEnabled(false);
		}
	}

	/**
	 * 签到
	 */
	private void checkInAction() {
		// Shows a dialog and opens a "checkin/normal" analytics event, both closed in
		// onPostExecute.
		showProgressDialog("", "正在连接服务器...", true, false);
		createUEvent("checkin", "normal");
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {

			@Override
			public Object doInBackground() {
				SharedPreferences sp = getDefaultPreferences();
				String userid = sp.getString("username", null);
				String password = sp.getString("password", null);

				ContentValues cv = new ContentValues();
				cv.put("uid", userid);
				cv.put("pwd", password);

				return NetTools.getInstance()
						.requestAction("Check_In", cv);
			}

			@Override
			public void onPostExecute(Object data) {

				// Cleared below unless continueDay has just reached a positive multiple of 30.
				boolean isBevip = true;

				dismissProgressDialog();
				JSONObject json = (JSONObject) data;
				// "404" stays the code when the reply is null, so the generic dialog shows the
				// reason text.
				String msg, code = "404";
				try {
					msg = Tools.getJsonReason(json);
					// The assignment inside the condition records the server's result as a string
					// before it is compared with "0".
					if (json != null && (code = "" + json.getInt("result")).equals("0")) {

						int award = json.getInt("award");
						// Counters are advanced locally instead of being queried again; award is
						// the minutes the server granted.
						totalData++;
						continueDay++;
						totalAward += award;

						String date_str = Tools.Date2String(new Date(), "yyyyMMdd");
						int time = Integer.parseInt(date_str);
						// Stores today's eight-digit date as prev_signin in default preferences.
						SharedPreferences.Editor te = getDefaultPreferences().edit();
						te.putInt("prev_signin", time);
						te.commit();

						hadCheck = true;
						updateInfo();

						msg = "恭喜，签到成功, 获得" + award + "分钟通话！";

					}
				} catch (Exception e) {
					// Replaces the message for any parse error; code keeps the last value
					// assigned.
					msg = "系统繁忙(886), 请稍后再试!";
				}

				commitUEvent(code);
				// continueDay 30 or 60 keeps isBevip true, 31 or 0 clears it.
				if (continueDay % 30 != 0 || continueDay / 30 <= 0) {
					isBevip = false;
				}
				if ("0".equals(code) && isBevip) {
					showBevip(msg);
				} else {
					showDialog(R.string.comm_pro, msg);
				}
			}
		};

		new AsyncHttp(this, handler).execute();
	}

	private void showBevip(String msg) {

		if (!isFinishing()) {
			BaseDialog dialog = showDialog(msg + "在您的坚持下已连续签到30天，成功获得7天体验VIP特权！",
					getResources().getString(R.string.comm_know), new String[] { "查看VIP特权" });
			dialog.setListener(new BaseDialog.ActionListener() {

				@Override
				public void onClick(BaseDialog dialog, int which) {
					// Button 1 is "查看VIP特权"; button 0 only closes the dialog.
					if (which == 1) {
						gotoActivity(VipActivity.class);
					}

				}

			});
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sing_vip:
			gotoActivity(VipActivity.class);
			break;
		case R.id.btn_signin:
			checkInAction();
			break;
		case R.id.llyt_signin:
			checkBox.setChecked(!checkBox.isChecked());
			break;
		default:
			break;
		}
	}

	@Override
	public int getActivityTitleId() {
		return R.string.sign_title;
	}

	/*
	 * 发送下次不再提醒给后台
	 */
	private void remindToHost(final Context context, final boolean remind) {
		// Fire-and-forget request whose reply is ignored.
		new AsyncTask<String, String, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... params) {
				ContentValues cv = new ContentValues();
				cv.put("remind", remind ? "y" : "n");
				return NetTools.getInstance().requestAction("searchDisplayValidDate", cv);
			}

			@Override
			protected void onPostExecute(JSONObject l) {

			}
		}.execute("");
	}

}
