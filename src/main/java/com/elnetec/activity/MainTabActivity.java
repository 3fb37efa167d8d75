package com.elnetec.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.elnetec.R;

/**
 * The calling app's main screen: hosts the tab screens named in MAIN_TABS (activities of this
 * package, each run as the content of its tab). The extra "tab" (a tab name) or the broadcast
 * "cn.tallk.slide.tab" (extra "tab") selects a tab; the extra "first" = "1" (first sign-in after
 * registration) shows the new account's credentials.
 */
@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity {
	private static final String THIS_FILE = "MainTabActivity";

	public static final String[] MAIN_TABS = { "RechargeActivity", "EarnActivity" };
	private static final int[] TAB_TITLES = { R.string.recharge_title, R.string.tab_find };

	private TabHost tabHost;

	public static boolean isMainTab(String activityName) {
		for (String tab : MAIN_TABS) {
			if (tab.equals(activityName)) {
				return true;
			}
		}
		return false;
	}

	private BroadcastReceiver slideReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			selectTab(intent.getStringExtra("tab"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_tab);
		BaseActivity.addActvity(this);

		tabHost = getTabHost();
		for (int i = 0; i < MAIN_TABS.length; i++) {
			try {
				Class<?> clazz = Class.forName("com.elnetec.activity." + MAIN_TABS[i]);
				View indicator = LayoutInflater.from(this).inflate(R.layout.main_tab_indicator,
						tabHost.getTabWidget(), false);
				((TextView) indicator.findViewById(R.id.tv_tab_title)).setText(TAB_TITLES[i]);
				tabHost.addTab(tabHost.newTabSpec(MAIN_TABS[i]).setIndicator(indicator)
						.setContent(new Intent(this, clazz)));
			} catch (ClassNotFoundException e) {
				Log.e(THIS_FILE, "no tab class " + MAIN_TABS[i]);
			}
		}
		registerReceiver(slideReceiver, new IntentFilter(BaseActivity.ACTION_SLIDE_TAB));
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		selectTab(intent.getStringExtra("tab"));
		if ("1".equals(intent.getStringExtra("first"))) {
			// shown once: a later new intent without the flag must not show it again
			intent.removeExtra("first");
			Intent dialog = new Intent(this, DialogAct.class);
			dialog.setAction("firstRegist");
			startActivity(dialog);
		}
	}

	private void selectTab(String tab) {
		if (tab != null && isMainTab(tab)) {
			tabHost.setCurrentTabByTag(tab);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(slideReceiver);
		BaseActivity.removeActivity(this);
		super.onDestroy();
	}
}
