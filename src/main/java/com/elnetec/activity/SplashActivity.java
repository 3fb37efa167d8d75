/*
 * Runs the launch splash screen. On the first launch it installs a launcher shortcut, records the
 * IMSI and the first-launch flag, and opens the guide screen. On later launches it waits one
 * second and shows a splash ad in splash_container. When the ad is dismissed or none loads,
 * myHandler logs in with stored credentials and opens MainTabActivity, or opens LoginActivity when
 * none are stored.
 */
package com.elnetec.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.elnetec.R;
import com.elnetec.utils.SmartBarUtils;
import com.elnetec.utils.Tools;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.wjt.extralib.utils.UserData;

import java.lang.reflect.Method;

public class SplashActivity extends BaseRLActivity implements SplashADListener {

	/**
	 * Message code passed between the ad callbacks and myHandler; the char widens to the int 1.
	 */
	private final char GO_START_FLAG = 1;
	private ViewGroup container;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_splash);

		try {
			// Hides the action bar through reflection only when UserData's findMethod flag is set;
			// any failure is printed and the splash continues.
			if (UserData.getInstance().findMethod) {
				Method m = getClass().getMethod("getActionBar");
				Object o = m.invoke(this);
				Method m1 = o.getClass().getMethod("hide");
				m1.invoke(o);
				SmartBarUtils.setActionBarViewCollapsable(o, true);
				Method m2 = o.getClass().getMethod("setDisplayOptions", Integer.TYPE);
				m2.invoke(o, ActionBar.DISPLAY_USE_LOGO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Marks the app as in its splash phase in the shared UserData singleton.
		UserData.getInstance().isSplash = true;
		String imsi = Tools.getIMSI(this);
		boolean first_login = getDefaultPreferences().getBoolean("first_login", true);
		if (first_login) { // 第一次登陆
			makeShortCut();
			getDefaultPreferences().edit().putString("imsi", imsi).commit();
			// Written only on the first launch, so later launches take the delayed-ad branch.
			getDefaultPreferences().edit().putBoolean("first_login", false).commit();
			gotoActivity(GuidesActivity.class);
		} else {
			// Delays the ad by one second; the isFinishing check skips it if the user has already
			// left.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!isFinishing())
						init();
				}
			}, 1000);
		}
	}

	/**
	 * Created on the main thread with the activity, so navigation runs on the UI thread even when
	 * ad callbacks arrive elsewhere.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_START_FLAG:
				String name = getDefaultPreferences().getString("username", null);
				String password = getDefaultPreferences().getString("password", null);
				String phone = getDefaultPreferences().getString("phone", null);

				// Both name and password must be stored; phone may be null. Login is started and
				// MainTabActivity opens right after.
				if (name != null && password != null) {
					login(name, password, phone, null,null);
					gotoActivity(MainTabActivity.class);
				} else {
					gotoActivity(LoginActivity.class);
				}
				break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化广点通广告
	 */
	private void init() {
		// 传入容器
		container = (ViewGroup) this.findViewById(R.id.splash_container);
		// Passes this activity as the listener, so onADDismissed or onNoAD drives navigation.
		new SplashAD(this, container, "YOUR_AD_APP_ID", "YOUR_SPLASH_POS_ID", this);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Skips the superclass handling for the menu key during the splash.
			return false;
		} else
			return super.onKeyUp(keyCode, event);
	}

	private void makeShortCut() {
		Intent intent = new Intent(this, MainTabActivity.class);
		intent.setAction("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// Asks the launcher, through a broadcast, to add a shortcut that opens MainTabActivity;
		// "duplicate" false asks it not to add a second copy.
		Intent shotcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shotcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		String title = getString(R.string.app_name);
		shotcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

		shotcut.putExtra("duplicate", false);
		// 设置ICON
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		shotcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		sendBroadcast(shotcut);
	}

	@Override
	public int getActivityTitleId() {
		return R.string.title_splash;
	}

	@Override
	public void onADClicked() {

	}

	@Override
	public void onADDismissed() {
		// A dismissed ad and a missing ad lead to the same login-or-main navigation.
		myHandler.sendEmptyMessage(GO_START_FLAG);
	}

	@Override
	public void onADPresent() {

	}

	@Override
	public void onNoAD(int errorCode) {
		myHandler.sendEmptyMessage(GO_START_FLAG);
	}

}
