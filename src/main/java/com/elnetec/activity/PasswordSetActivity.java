package com.elnetec.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.wjt.extralib.utils.UserData;
import com.wjt.extralib.utils.Utils;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import org.json.JSONObject;

/**
 * Changes the password of the signed-in account (server action "changePwd": uid, pwd = the old
 * password, newPwd). The new password is stored for the next automatic sign-in.
 */
public class PasswordSetActivity extends BaseActivity implements View.OnClickListener {
	private EditText etOld;
	private EditText etNew;
	private EditText etConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_password_set);
		setCustomTitle(getActivityTitleId(), true);
		etOld = (EditText) findViewById(R.id.et_old_password);
		etNew = (EditText) findViewById(R.id.et_new_password);
		etConfirm = (EditText) findViewById(R.id.et_confirm_password);
		findViewById(R.id.btn_password_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final String oldPwd = etOld.getText().toString().trim();
		final String newPwd = etNew.getText().toString().trim();
		if (oldPwd.length() == 0) {
			alertToast(etOld, R.string.loginpro2);
			return;
		}
		if (newPwd.length() < 6 || newPwd.length() > 15 || !Utils.judgeNum(newPwd)) {
			alertToast(etNew, R.string.regist5);
			return;
		}
		if (!newPwd.equals(etConfirm.getText().toString().trim())) {
			alertToast(etConfirm, R.string.pwdset_not_same);
			return;
		}
		if (!Tools.isNetworkAvailable()) {
			showNetworkException(false);
			return;
		}
		showProgressDialog("", getString(R.string.progress_msg_waitting), true, false);
		createUEvent("setpwd", "normal");
		new AsyncHttp(this, new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				ContentValues values = new ContentValues();
				values.put("uid", UserData.getInstance().kcid);
				values.put("pwd", oldPwd);
				values.put("newPwd", newPwd);
				return NetTools.getInstance().requestAction("changePwd", values);
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				commitUEvent(json == null ? "404" : json.optInt("result", -1) + "");
				if (json != null && json.optInt("result", -1) == 0) {
					UserData.getInstance().password = newPwd;
					NetTools.getInstance().setAccount(UserData.getInstance().kcid, newPwd);
					getDefaultPreferences().edit().putString("password", newPwd).commit();
					showToast(R.string.pwdset_success);
					finish();
				} else {
					showDialog(Tools.getJsonReason(json));
				}
			}
		}).execute();
	}

	@Override
	public int getActivityTitleId() {
		return R.string.pwdset_title;
	}
}
