/*
 * Phone-number registration screen: the user requests an SMS verification code, then submits
 * phone, code and password, and the inherited registration flow reports back through the callbacks
 * overridden here. Requesting a code starts a java.util.Timer whose task decrements count on a
 * background thread and posts message 1 to mHandler, so the button label is rewritten on the main
 * thread once a second until the countdown ends. A shared preference records that a registration
 * was submitted, and later visits then show the ads view. onRegistResult either sends an existing
 * user to login or continues with registAction, and delivered credentials lead straight to
 * loginAction.
 */
package com.elnetec.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.wjt.extralib.core.Rebind;
import com.wjt.extralib.utils.UserData;
import com.wjt.extralib.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseRLActivity implements
		View.OnClickListener {
	/** 是否第一次申请帐号的标记 */
	private static final String PREFS_FIRST_REGIST = "com.wjt.first.regist";
	/** 重试倒计时的时间 */
	private static final int TIMECONT = 180;
	Button btnRegist;
	TextView tvRegistn;
	private EditText phoneEditText;
	private EditText etVerify;
	private EditText etPassword;
	private Button btnVerify;

	private String verify = "";
	private String password = "";

	private Timer timer = null;
	private TimerTask task = null;
	/**
	 * Seconds left before another code may be requested; both startTimer and stopTimer reset it to
	 * TIMECONT, so every new request counts down from 180.
	 */
	private int count = TIMECONT;

	/**
	 * Created on the main thread, so timer ticks arriving as what == 1 update views there instead
	 * of on the timer thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				updateTextView();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register);
		init();

		// The ads view starts hidden and is shown only when the preference is false, meaning a
		// registration was submitted on an earlier visit; the default true keeps it hidden on a
		// first visit.
		findViewById(R.id.adsView).setVisibility(View.GONE);
		// 判断是否第一次申请帐号
		boolean firstcreate = getDefaultPreferences().getBoolean(
				PREFS_FIRST_REGIST, true);
		if (!firstcreate) {
			findViewById(R.id.adsView).setVisibility(View.VISIBLE);
			initAdsView();
		}
	}

	private void init() {
		// Defaults to false when the extra is absent, which hides the login link and passes true
		// as the second title argument.
		boolean canLogin = getIntent().getBooleanExtra("canLogin", false);
		setCustomTitle(getActivityTitleId(), !canLogin);
		phoneEditText = (EditText) findViewById(R.id.user_register_phone);
		btnRegist = (Button) findViewById(R.id.user_register);
		btnRegist.setOnClickListener(this);
		etVerify = (EditText) findViewById(R.id.etVerify);
		etPassword = (EditText) findViewById(R.id.etPassword);
		btnVerify = (Button) findViewById(R.id.btnVerifyCode);
		btnVerify.setOnClickListener(this);

		// 为手机号填入默认值
		String phone = UserData.getInstance().phone;
		// Prefill falls back from the stored user phone to the device number; if both are null the
		// field gets focus and the keypad instead.
		if (phone == null) {
			phone = Tools.getDevicePhone(this);
		}
		if (phone == null) {
			phoneEditText.requestFocus();
			// 显示键盘
			Tools.showkeypad(phoneEditText);
		} else {
			phoneEditText.setText(phone);
			// Puts the cursor after the prefilled number so the user can edit from the end.
			phoneEditText.setSelection(phoneEditText.length());
		}

		// 不能登录的时候不显示登录按钮
		if (!canLogin) {
			findViewById(R.id.tv_login).setVisibility(View.GONE);
		}
		findViewById(R.id.tv_login).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_register:
			String phone = phoneEditText.getText().toString();
			String verify = etVerify.getText().toString();
			String password = etPassword.getText().toString();

			// Checks run in order and stop at the first failure: phone format, non-empty code,
			// non-empty password, length 6 to 15 inclusive (5 or 16 characters fail),
			// Utils.judgeNum, then connectivity.
			Tools.hidekeypad(phoneEditText);
			// 判断是否是手机号
			if (!Utils.isPhoneNumber(phone)) {
				phoneEditText.setError(getString(R.string.register_phone_error));
				phoneEditText.requestFocus();
				return;
			}

			if (TextUtils.isEmpty(verify)) {
				showToast(R.string.register_verify_null);
				return;
			}

			if (TextUtils.isEmpty(password)) {
				showToast(R.string.register_password_null);
				return;
			}

			if (!(password.length() >= 6 && password.length() <= 15)) {
				showToast(R.string.regist5);
				return;
			}

			if (!Utils.judgeNum(password)) {
				showToast(R.string.register_password_wrong);
				return;
			}

			if (!Tools.isNetworkAvailable()) {
				showToast("请查看网络是否已连接！");
				return;
			}

			showProgressDialog("", "正在注册帐号...", true, false);
			// The flag is cleared as soon as the request is sent, before any result arrives, so
			// even an attempt that later fails counts for the ads check in onCreate.
			autoRegistAction(phone, System.currentTimeMillis(), password,
					verify);
			// 记录已经申请过帐号
			getDefaultPreferences().edit()
					.putBoolean(PREFS_FIRST_REGIST, false).commit();
			break;
		case R.id.tv_login:
			// Finishing before opening login keeps this screen off the back stack.
			finish();
			gotoActivity(LoginActivity.class);
			break;

		case R.id.btnVerifyCode:
			getSmsVerify();
			break;
		default:
			break;
		}

	}

	/**
	 * 获取短信验证码
	 */
	private void getSmsVerify() {
		Tools.hidekeypad(phoneEditText);
		String phone = phoneEditText.getText().toString();
		if (!Utils.isPhoneNumber(phone)) {
			phoneEditText.setError(getString(R.string.register_phone_error));
			phoneEditText.requestFocus();
			return;
		}

		if (!Tools.isNetworkAvailable()) {
			showToast("请查看网络是否已连接！");
			return;
		}
		// The countdown starts before the request is sent, so the button stays disabled while the
		// request is in flight and even if it fails.
		startTimer();
		Rebind.getSMSVerify(phone, System.currentTimeMillis(), mRebindListener);
	}

	/**
	 * 开启定时器，开始计时
	 */
	private void startTimer() {
		// The first tick comes after 1000 ms and then every 1000 ms, so 179 is the first label
		// shown and the button returns after about 180 seconds.
		count = TIMECONT;
		btnVerify.setClickable(false);
		if (timer == null) {
			timer = new Timer();
		}
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					count--;
					mHandler.sendEmptyMessage(1);
				}
			};
		}
		if (timer != null && task != null) {
			timer.schedule(task, 1000, 1000);
		}
	}

	private void updateTextView() {
		// While counting, the label is the remaining seconds followed by a suffix, e.g. 179 plus
		// the register_verify_repeat text. At 0 or below the button is restored and the timer stopped.
		if (count > 0) {
			btnVerify.setBackgroundResource(R.drawable.btn_press);
			btnVerify.setText(count
					+ getResources().getString(
							R.string.register_verify_repeat));
			btnVerify.setClickable(false);
		} else {
			btnVerify.setBackgroundResource(R.drawable.btn_getverify);
			btnVerify.setText(getResources().getString(
					R.string.register_verify_get));
			btnVerify.setClickable(true);
			stopTimer();
		}
	}

	/**
	 * 停止倒计时
	 */
	private void stopTimer() {
		// A cancelled Timer or TimerTask cannot be scheduled again, so both are set to null and
		// the next startTimer builds new ones.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
		count = TIMECONT;
	}

	@Override
	public int getActivityTitleId() {
		return R.string.regist_title;
	}

	@Override
	protected void onRegistResult(String phone, boolean regist) {
		dismissProgressDialog();
		// If the activity is finishing, it stops after dismissing the progress dialog, so no
		// dialog or further registration starts for a screen that is going away.
		if (isFinishing()) {
			return;
		}
		// regist true means the phone already has an account: a non-cancelable dialog with one
		// button finishes this screen and opens login. Otherwise registration continues with
		// registAction for the same phone.
		if (regist) {

			String tips = "您已经是多聊用户, 请使用账号密码登录!";
			BaseDialog dialog = new BaseDialog(RegisterActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle(R.string.comm_pro);
			dialog.setMessage(tips);
			dialog.setOtherButtons(new String[] { "登录" });
			dialog.setListener(new BaseDialog.ActionListener() {

				@Override
				public void onClick(BaseDialog dialog, int buttonIndex) {
					finish();
					gotoActivity(LoginActivity.class);
				}
			});
			dialog.show();
		} else {
			showProgressDialog("", "正在注册中, 请稍候...", true, true);
			registAction(phone);
		}
	}

	@Override
	protected void onRegistFaild(String result) {
		dismissProgressDialog();
		showDialog(result);
	}

	@Override
	protected void onSmsReceiver(String username, String password) {
		dismissProgressDialog();
		// The SMS callback carries the new account's credentials, which are logged in directly in
		// "normal" mode.
		loginAction(username, password, "normal");
	}

	@Override
	protected void onLoginFaild(String result) {
		dismissProgressDialog();
		showDialog(result);
	}

	@Override
	protected void onSmsTimeout() {
		dismissProgressDialog();
		showDialog("注册失败, 请重试");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer thread so no tick posts to mHandler after the activity is destroyed.
		stopTimer();
	}

	/**
	 * Drives the progress dialog for the SMS-code request: shown in onStart and dismissed in
	 * onFinish. A failure toasts its reason and success toasts that the code was sent, while the
	 * old-phone callbacks only defer to the base listener.
	 */
	private Rebind.RebindListener mRebindListener = new Rebind.RebindListener() {

		@Override
		public void onStart() {
			showProgressDialog("",
					getString(R.string.progress_msg_waitting), true, true);
			super.onStart();
		}

		@Override
		public void onFailed(String reason) {
			showToast(reason);
			super.onFailed(reason);
		}

		@Override
		public void onFinish() {
			dismissProgressDialog();
			super.onFinish();
		}

		@Override
		public void onGetSmsSuccess() {
			super.onGetSmsSuccess();
			showToast(R.string.rebind_toast_code_send);
		}

		@Override
		public void onGetOldPhoneCodeSuccess() {
			super.onGetOldPhoneCodeSuccess();

		}

		@Override
		public void onCheckOldPhoneCodeSuccess() {
			super.onCheckOldPhoneCodeSuccess();

		}
	};
}
