package com.elnetec.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.wjt.extralib.core.Rebind;
import com.wjt.extralib.utils.Utils;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import org.json.JSONObject;

/**
 * Sets a new password for the account of a phone number after an SMS code sent to that phone
 * (server action "findPwd": phone, vcode, pwd). On success the login screen gets the phone.
 */
public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {
	private EditText etPhone;
	private EditText etVerify;
	private EditText etPassword;
	private Button btnVerify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_find_password);
		setCustomTitle(getActivityTitleId(), true);
		etPhone = (EditText) findViewById(R.id.et_find_phone);
		etVerify = (EditText) findViewById(R.id.et_find_verify);
		etPassword = (EditText) findViewById(R.id.et_find_password);
		btnVerify = (Button) findViewById(R.id.btn_find_verify);
		btnVerify.setOnClickListener(this);
		findViewById(R.id.btn_find_submit).setOnClickListener(this);
		String phone = getDefaultPreferences().getString("phone", null);
		if (phone != null) {
			etPhone.setText(phone);
		}
	}

	@Override
	public void onClick(View v) {
		String phone = etPhone.getText().toString().trim();
		if (!Utils.isPhoneNumber(phone)) {
			etPhone.setError(getString(R.string.register_phone_error));
			etPhone.requestFocus();
			return;
		}
		if (!Tools.isNetworkAvailable()) {
			showNetworkException(false);
			return;
		}
		switch (v.getId()) {
		case R.id.btn_find_verify:
			Rebind.getSMSVerify(phone, System.currentTimeMillis(), new Rebind.RebindListener() {
				@Override
				public void onGetSmsSuccess() {
					showToast(R.string.rebind_toast_code_send);
					super.onGetSmsSuccess();
				}

				@Override
				public void onFailed(String reason) {
					showToast(reason);
					super.onFailed(reason);
				}
			});
			break;
		case R.id.btn_find_submit:
			String verify = etVerify.getText().toString().trim();
			String password = etPassword.getText().toString().trim();
			if (TextUtils.isEmpty(verify)) {
				showToast(R.string.register_verify_null);
				return;
			}
			if (password.length() < 6 || password.length() > 15 || !Utils.judgeNum(password)) {
				showToast(R.string.regist5);
				return;
			}
			findPassword(phone, verify, password);
			break;
		}
	}

	private void findPassword(final String phone, final String verify, final String password) {
		showProgressDialog("", getString(R.string.progress_msg_waitting), true, false);
		createUEvent("findpwd", "normal");
		final NetTools request = new NetTools();
		new AsyncHttp(this, new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				ContentValues values = new ContentValues();
				values.put("phone", phone);
				values.put("vcode", verify);
				values.put("pwd", password);
				return request.requestAction("findPwd", values);
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();
				commitUEvent(request.lastResultCode);
				if (request.lastResultSuccess) {
					getDefaultPreferences().edit().putString("phone", phone).remove("password").commit();
					showDialog(getString(R.string.findpwd_success)).setListener(new BaseDialog.ActionListener() {
						@Override
						public void onClick(BaseDialog dialog, int buttonIndex) {
							finish();
						}
					});
				} else {
					showDialog(Tools.getJsonReason((JSONObject) result));
				}
			}
		}).execute();
	}

	@Override
	public int getActivityTitleId() {
		return R.string.findpwd_title;
	}
}
