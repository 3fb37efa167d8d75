/*
 * Settings screen that registers one click listener on each view in settingIds and routes taps by
 * id: most open another activity, some open web content, one checks for updates when the network
 * is up, and logout and exit go through the login screen or a confirmation dialog. The dialog
 * helpers pair createUEvent, called before the dialog shows, with commitUEvent carrying the
 * outcome, "cancel" or "success".
 */
package com.elnetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elnetec.R;
import com.elnetec.helper.NotifiManager;
import com.elnetec.ui.activities.AboutActivity;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.wjt.extralib.utils.UserData;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Every id here must exist in layout_tab_setting, because init calls setOnClickListener on
	 * each lookup result.
	 */
	static final int[] settingIds = { R.id.findpwd, R.id.setpassword, R.id.setcomset, R.id.set_explain, R.id.sethelp, R.id.setfeedback,
			R.id.setuprage, R.id.setAbout, R.id.setlogout, R.id.btn_exit, R.id.setwap };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab_setting);
		init();
	}

	private void init() {
		setCustomTitle(getActivityTitleId(), true);

		for (int id : settingIds) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.setrebind:
			gotoActivity(RebindActivity.class);
			break;
		case R.id.findpwd:
			gotoActivity(FindPasswordActivity.class);
			break;
		case R.id.setpassword:
			gotoActivity(PasswordSetActivity.class);
			break;
		case R.id.setcomset:
			gotoActivity(ComSetActivity.class);
			break;

		case R.id.set_explain:
			i = new Intent(this, WebViewActivity.class);
			i.putExtra("title", "资费说明");
			i.putExtra("url", "file:///android_asset/explain.html");
			gotoActivity(i);
			break;

		case R.id.sethelp:
			gotoActivity(HelpActivity.class);
			break;
		case R.id.setfeedback:
			// The feedback address carries the app's version name and the user's kcid as query
			// parameters.
			String urlfeedback = "http://support.feedback.example:8080/feedback/list.action?feedback.productId=kc&feedback.clientVer=" + Tools.getVersionName(this)
					+ "&feedback.uid=" + UserData.getInstance().kcid + "&feedback.info=aboutkcandroid";
			Tools.browseWeb(this, urlfeedback);
			break;
		case R.id.setuprage:
			// Without a network the update check is skipped and showNetworkException is shown
			// instead.
			if (!Tools.isNetworkAvailable()) {
				showNetworkException(false);
				return;
			}
			updateAction(this);

			break;
		case R.id.setwap:
			Tools.browseWeb(this, sForR(R.string.help_wapc));
			break;
		case R.id.setAbout:
			gotoActivity(AboutActivity.class);
			break;
		case R.id.setlogout:
			// Opens the login screen with the logout message id and canRegist set; user data is
			// not cleared on this path.
			i = new Intent(this, LoginActivity.class);
			i.putExtra("logout", R.string.setlogout);
			i.putExtra("canRegist", true);
			gotoActivity(i);
			break;
		case R.id.btn_exit:
			logoutExit();
			break;
		}
	}

	/**
	 * Opens HelpChildActivity with the resource id as the "resid" extra and a right-to-left slide
	 * transition.
	 */
	private void gotoHelp(int resId) {
		Intent intent = new Intent();
		intent.setClass(this, HelpChildActivity.class);
		intent.putExtra("resid", resId);
		startActivity(intent);
		overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_right2left);
	}

	private void logoutAction() {
		BaseDialog dialog = new BaseDialog(this);
		dialog.setMessage("确认注销当前用户吗？");
		dialog.setCancelButton(R.string.comm_cancel);
		dialog.setOtherButtons(R.string.comm_ok);
		createUEvent("logout", "normal");
		dialog.setListener(new BaseDialog.ActionListener() {
			@Override
			public void onClick(BaseDialog dialog, int buttonIndex) {
				// Index 0 is the cancel button; any other index confirms, clearing user data and
				// the stored password before closing all activities, opening login and cancelling
				// notifications.
				if (buttonIndex == 0) {
					commitUEvent("cancel");
				} else {
					UserData.getInstance().clear();
					getDefaultPreferences().edit().remove("password").commit();
					closeAllActivity();
					gotoActivity(LoginActivity.class);
					NotifiManager.cancelAll(SettingActivity.this);
					commitUEvent("success");
				}
			}
		});
		dialog.show();
	}

	private void logoutExit() {
		BaseDialog dialog = new BaseDialog(this);
		dialog.setMessage("\n确认退出吗？\n");
		dialog.setCancelButton(R.string.comm_cancel);
		dialog.setOtherButtons(R.string.comm_ok);
		createUEvent("logout", "exit");
		dialog.setListener(new BaseDialog.ActionListener() {

			@Override
			public void onClick(BaseDialog dialog, int buttonIndex) {
				if (buttonIndex == 0) {
					commitUEvent("cancel");
				} else {
					// Confirming closes every activity, then calls UserData exit before recording
					// success.
					closeAllActivity();
					UserData.getInstance().exit();
					commitUEvent("success");
				}
			}
		});
		dialog.show();
	}

	@Override
	public int getActivityTitleId() {
		return R.string.setset;
	}

}
