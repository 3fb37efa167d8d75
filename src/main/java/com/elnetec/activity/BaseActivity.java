/*
 * Base class for the app's screens. Every instance adds itself to one static activity list in
 * onCreate and leaves it in onDestroy, so static helpers can finish all tracked activities, all
 * but some classes, or one class. onCreate configures the window or action bar by reflection
 * before the subclass sets its content. onResume and onPause report to the Umeng and Xiaomi
 * analytics SDKs, and createUEvent must run before commitUEvent to send one timed event. The class
 * also offers helpers for navigation, call routing, dialogs, toasts, a single progress dialog and
 * an update check that chains these together.
 */
package com.elnetec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetec.R;
import com.elnetec.data.EventConstants;
import com.elnetec.utils.SmartBarUtils;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.umeng.analytics.MobclickAgent;
import com.wjt.extralib.utils.Phone;
import com.wjt.extralib.utils.UmengEvent;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;
import com.wjt.lib.utils.PlaceUtil;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("NewApi")
public abstract class BaseActivity extends FragmentActivity implements EventConstants {
	/**
	 * Fixed log tag for the static helpers; instance code can log under the subclass name through
	 * TAG().
	 */
	private static final String THIS_FILE = "BaseActivity";
	
	//Preference name
	public static final String PREFERENCES_DEFAULT = "cn.tallk.preferences.default";
	/**
	 * SharedPreferences keys; in this class only PREFS_CALL_SIP is read, from the user preferences
	 * in callPhone, with false as its default.
	 */
	public static final String PREFS_NAME = "username";
	public static final String PREFS_PASSWORD = "password";
	public static final String PREFS_PHONE = "phone";
	public static final String PREFS_CALL_DISPLAY = "call.display";
	public static final String PREFS_IMSI = "imsi";
	public static final String PREFS_SHORTCUT = "shortcut";
	public static final String PREFS_MSGID = "msgid";
	public static final String PREFS_DRAWING = "drawing";
	public static final String PREFS_SHARE = "share";
	public static final String PREFS_PREV_SIGNIN = "prev_signin";
	public static final String PREFS_REMIND_SIGNIN = "remind_signin";
	public static final String PREFS_INVITE_RANK = "invite.rank";
	public static final String PREFS_FIRST_LOGIN = "first_login";
	public static final String PREFS_RULE = "drawingrule";
	public static final String PREFS_TONE_OPEN = "openKeyVoice";
	public static final String PREFS_CALL_SIP = "call.sip";
	public static final String PREFS_AUTO_HANDUP = "auto.handup";
	
	//Broadcast action name
	public static final String ACTION_LOCATING_CONTACT_UPDATE = "cn.tallk.locating.contact.update";
	public static final String ACTION_LOCATING_CALLLOG_UPDATE = "cn.tallk.locating.calllog.update";
	public static final String ACTION_CONTACT_UPDATE = "cn.tallk.contact.update";
	public static final String ACTION_CALLLOG_UPDATE = "cn.tallk.calllog.update";
	public static final String ACTION_DOWNLOADED = "com.tallk.downloaded";
	public static final String ACTION_KEYPAD_STATE = "cn.tallk.keypad.state";
	public static final String ACTION_KEYPAD_NUMBER = "com.tallk.keypad.number";
	public static final String ACTION_REFRESH_CONTACT = "cn.tallk.refresh.contact";
	public static final String ACTION_NOTICE_QUERY = "cn.tallk.notice.query";
	public static final String ACTION_NOTICE_PUSH = "cn.tallk.notice.push";
	public static final String ACTION_NOTICE_POP = "cn.tallk.notice.pop";
	public static final String ACTION_USER_LOGIN = "cn.tallk.login";
	public static final String ACTION_SIGNIN = "cn.tallk.signin";
	public static final String ACTION_WAP_PHONENUMBER = "cn.tallk.wap.phonenumber";
	public static final String ACTION_NOTICE_MODE = "cn.tallk.notice.mode";
	public static final String ACTION_CLEARKEPADNUM = "cn.tallk.clear.kepadnum";
	public static final String ACTION_NOTICE_CENTER = "cn.tallk.notice.center";
	public static final String ACTION_BALANCE_UPDATE = "cn.tallk.balance.update";
	public static final String ACTION_SLIDE_TAB = "cn.tallk.slide.tab";
	public static final String ACTION_BALANCE_WILL_UPDATE = "cn.tallk.balance.will.update";
	public static final String ACTION_BACKGROUND = "cn.tallk.background";
	public static final String ACTION_FOREGROUND = "cn.tallk.foreground";
	
	//Title button index
	public static final int TITLE_BUTTON_RIGHT = 0;
	public static final int TITLE_BUTTON_LEFT = 1;

	//url
	public static final String URL_ZHAOPIN = "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYP1n3P193n1EOrHN3syd1symVuZRfUA-6UzuW5gGCmyqkpy3hHZTq07GLyHKJEvu1I-b3ND9OrAdv0Ru1Ibu20LuZuhdaH17kyMIyRyGYRhOcHM78mgRbiN7bXjKv0yEkp7TVPg-wwdRCgv9kHDVyPyI8RhOgwNQ8nH-n0hCOnRKJmbqEij-yRyI8RMRauAFFXg7x0ZbLuMPPwYPVXg7o0Zb1p7RCNBddEN-onj7uNE&lat=39.904214&lon=116.40741300000002";
	public static final String URL_ZUFANG = "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYP1n3P193n1EOrHN3syd1symVuZRfUA-6UzuW5yu6UhIWpA78FbQk5gKpIdbkpbPh0Luur7KcrH6VIM7y0LuAiMPvPhuFudTV0YdEEY-Ku7tdX--wND6upYuPN--RNMDQRNQiXhdvHM7REiY30ZGdnHKKygDkX--lNACkngFJnjPzphOu0b6BuZF6u7mkXhwC0L-Lu7RvNNIVXgE3Iy9LrZRvNDPVXHPCRy6isgRKiy_knR-w&lat=39.904214&lon=116.40741300000002";
	public static final String URL_JIAZHENG = "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYP1n3P193n1EOrHN3syd1symVuZRfUA-6UzuW5y6dmyOMXyNhHZTq07GLyHKJEvu1I-b3ND9OrAdv0Ru1Ibu20LuZwvdMwYPdXNqP0YdEEY-Ku7tdX--wND6upYuPN--RNMDQRNQiXhdvHM7REiY30ZGdnHKKygDkX--lNACkngFJnjPzphOu0b6BuZF6u7mkXhwC0L-Lu7RvNNIVXgE307GiP-RCiNqdpgN3Ig-imMRni1DdiDE&lat=39.904214&lon=116.40741300000002";

	public static final String EXTRA_LT = "extra.lt";
	public static final String EXTRA_DX = "extra.dx";
	public static final String EXTRA_YD = "extra.yd";
	
	/**
	 * String resource id that onResume passes to getString to name the page for MiStatInterface,
	 * so it must resolve to a real string.
	 */
	public abstract int getActivityTitleId();

	// Progress dialog
	private ProgressDialog progressDialog;
	private String tag;
	/**
	 * Shared by every instance and by the static helpers; entries join in onCreate or addActvity
	 * and leave in onDestroy or removeActivity.
	 */
	private static ArrayList<Activity> activityList = new ArrayList<Activity>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before anything else in onCreate because initActionBar may call
		// requestWindowFeature, which Android accepts only before a content view is set.
		this.initActionBar();
		// Registers this screen so closeAllActivity, finishActivity and isExistActivity can find
		// it.
		activityList.add(this);
		

	}

	/**
	 * There are two window setups. If the platform ActionBar exposes setTabsShowAtBottom on API
	 * 14+, the bar is made collapsable, the shared findMethod flag is set for onCreateOptionsMenu,
	 * and setDisplayOptions is called by reflection. Otherwise the title bar is removed and
	 * setUiOptions is called on the window. Any reflective failure is logged and ends setup at
	 * that step.
	 */
	protected void initActionBar() {
		try {
			if (findActionBarTabsShowAtBottom() && Build.VERSION.SDK_INT >= 14) {
				// Action bar supports bottom tabs: make it collapsable
				Object actionBar = getActionBarObject(this);
				SmartBarUtils.setActionBarViewCollapsable(actionBar, true);
				UserData.getInstance().findMethod = true;
				Method m = actionBar.getClass().getMethod("setDisplayOptions",
						new Class[] { int.class });
				m.invoke(actionBar, new Object[] { Integer.valueOf(1) });
			} else {
				requestWindowFeature(Window.FEATURE_NO_TITLE);

				if (Build.VERSION.SDK_INT >= 14) {
					getWindow()
							.getClass()
							.getMethod("setUiOptions", new Class[] { int.class })
							.invoke(getWindow(), new Object[] { Integer.valueOf(0) });
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "initActionBar exception:" + e.toString());
		}
	}
	
	/**
	 * Returns true only when the name is a main tab and every class lookup succeeds. In that case
	 * it broadcasts the tab switch, finishes every tracked activity except the main tab classes
	 * and MainTabActivity, and starts MainTabActivity. If a lookup fails, the broadcast has
	 * already gone out but false is returned.
	 */
	protected static boolean slideToMainTab(Context context, String activityName) {
		if (MainTabActivity.isMainTab(activityName)) {
			Intent intent = new Intent(ACTION_SLIDE_TAB);
			intent.putExtra("tab", activityName);
			context.sendBroadcast(intent);
			try {
				// The array is one slot longer than MAIN_TABS so the last slot can hold
				// MainTabActivity; five tab names, for example, give six entries.
				Class[] classes = new Class[MainTabActivity.MAIN_TABS.length + 1];
				int index = 0;
				for (String acName : MainTabActivity.MAIN_TABS) {
					// Names resolve inside com.elnetec.activity, and a name with no matching class
					// throws into the catch below.
					classes[index] = Class.forName("com.elnetec.activity." + acName);
					index++;
				}
				classes[index] = MainTabActivity.class;
				BaseActivity.closeAllActivity(classes);
				Intent intent2 = new Intent(context, MainTabActivity.class);
				context.startActivity(intent2);
				return true;
			} catch (Exception e) {
				Log.e(THIS_FILE, "slideToMainTab exception:" + e.toString());
			}
		}
		return false;
	}
	
	public static void slideActivity(Context context, String activityName, int index) {
		if (activityName != null && activityName.startsWith("http://")) {
			Tools.browseWeb(context, activityName);
		} else if (UserData.getInstance().isLogin) {
			if (!slideToMainTab(context, activityName)) {
				try {
					Class<?> clazz = Class.forName("com.elnetec.activity." + activityName);
					Intent intent = new Intent(context, clazz);
					if (index == 0) {
						intent.putExtra("tab", "KeypadActivity");
					} else if (index == 1) {
						intent.putExtra("tab", "ContactsActivity");
					} else if (index == 2) {
						intent.putExtra("tab", "RechargeActivity");
					} else if (index == 3) {
						intent.putExtra("tab", "EarnActivity");
					} else if (index == 4) {
						intent.putExtra("tab", "UserCenterActivity");
					}

					context.startActivity(intent);
				} catch (Exception e) {
					Log.e(THIS_FILE, "slideActivity exception:" + e.toString());
				}
			}
		}
	}
	
	/**
	 * Calls a public no-argument getActionBar on the target by reflection, and returns null if the
	 * method is missing or the call fails.
	 */
	protected static Object getActionBarObject(Object target) {
		Object actionBar = null;
		try {
			Method getActionBar = target.getClass().getMethod("getActionBar",
					new Class[] {});
			actionBar = getActionBar.invoke(target, new Object[] {});
		} catch (Exception e) {
			Log.e(THIS_FILE, "getActionBarObject exception:" + e.toString());
		}
		return actionBar;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// findMethod is set only on the bottom-tabs branch of initActionBar, so only then is the
		// settings menu inflated.
		if (UserData.getInstance().findMethod) {
			MenuInflater mi = this.getMenuInflater();
			mi.inflate(R.menu.menu_settings, menu);
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is never checked, so any menu selection finishes all tracked activities and
		// calls UserData's exit before refreshing the menu.
		closeAllActivity();
		UserData.getInstance().exit();
		try {
			Method m = this.getClass().getMethod("invalidateOptionsMenu");
			m.invoke(this);
		} catch (Exception e) {
			Log.e(THIS_FILE, "onOptionsItemSelected exception:" + e.toString());
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This is a probe only: it returns true when android.app.ActionBar declares
	 * setTabsShowAtBottom(boolean), without calling it.
	 */
	protected boolean findActionBarTabsShowAtBottom() {
		try {
			Class<?> clazz = Class.forName("android.app.ActionBar");
			clazz.getMethod("setTabsShowAtBottom", new Class[] { boolean.class });
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Only one timed event can be pending, and a new createUEvent replaces any uncommitted one.
	 */
	private UmengEvent umEvent;

	protected void createUEvent(String eventId, String type) {
		createUEvent(eventId, type, null);
	}

	/**
	 * Stores the start time so that commitUEvent can measure the elapsed duration.
	 */
	protected void createUEvent(String eventId, String type, String other) {
		umEvent = new UmengEvent();
		umEvent.eventId = eventId;
		umEvent.type = type;
		umEvent.other = other;
		umEvent.beginTime = System.currentTimeMillis();
	}

	/**
	 * The elapsed time is measured from beginTime and reported in whole seconds in the label but
	 * in milliseconds to MobclickAgent. For example, type "normal", result "0" and 2500 ms give
	 * "normal(0)", "normal(2s)" and 2500. Clearing the event makes a second commit do nothing.
	 */
	protected void commitUEvent(String result) {
		if (umEvent != null) {
			umEvent.result = umEvent.type + "(" + result + ")";
			umEvent.endTime = System.currentTimeMillis();
			umEvent.duration = umEvent.type + "("
					+ (umEvent.endTime - umEvent.beginTime) / 1000 + "s)";

			MobclickAgent.onEventDuration(this, umEvent.eventId, umEvent.toMap(),
					(umEvent.endTime - umEvent.beginTime));
			umEvent = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the Umeng session for this page, paired with MobclickAgent.onPause below.
		MobclickAgent.onResume(this);		
		MiStatInterface.recordPageStart(this, getString(getActivityTitleId()));
		
	}

	@Override
	protected void onDestroy() {
		// Drops this screen from the shared list and dismisses any open progress dialog so it does
		// not outlive its window.
		super.onDestroy();
		activityList.remove(this);
		if (progressDialog != null)
			progressDialog.dismiss();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Unlike exitApp, this clears the splash flag and finishes the screens but leaves the process
	 * running.
	 */
	public void closeApp() {
		UserData.getInstance().isSplash = false;
		closeAllActivity();
	}
	
	/**
	 * Lets activities that do not extend BaseActivity join the list; there is no duplicate check,
	 * so passing a BaseActivity would list it twice.
	 */
	protected static void addActvity(Activity activity) {
		activityList.add(activity);
	}
	
	/**
	 * Compares by reference and breaks right after removing, so the for-each iterator never
	 * advances past the change to the list.
	 */
	protected static void removeActivity(Activity activity) {
		for(Activity act : activityList) {
			if(act == activity) {
				activityList.remove(act);
				break;
			}
		}
	}

	/**
	 * Matches the exact class only, not subclasses. finish() does not shrink the list here; a
	 * BaseActivity leaves it later in onDestroy.
	 */
	public static void finishActivity(Class<?> clazz) {
		for (Activity activity : activityList) {
			if(activity.getClass() == clazz) {
				Log.i(THIS_FILE, "finishActivity class = " + activity.getClass().getName());
				activity.finish();
			}
		}
	}
	
	/**
	 * Returns true if any tracked activity has exactly this class.
	 */
	public static boolean isExistActivity(Class<?> clazz) {
		for (Activity activity : activityList) {
			if(activity.getClass() == clazz) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * With no arguments, every tracked activity is finished; excluded classes must match exactly.
	 */
	protected static void closeAllActivity(Class<?>... excludeActivitys) {
		for (Activity activity : activityList) {
			boolean close = true;
			for(Class<?> clazz : excludeActivitys) {
				if(activity.getClass() == clazz) {
					close = false;
					break;
				}
			}
			
			if(close) {
				Log.i(THIS_FILE, "finishActivity class = " + activity.getClass().getName());
				activity.finish();
			}
		}
	}
	
	protected void gotoActivity(Class<?> clazz) {
		Intent intent = new Intent(this, clazz);
		gotoActivity(intent);
	}
	
	public void gotoActivity(Intent intent) {
		startActivity(intent);
		// Plays the right-to-left slide animation for the screen started just above.
		this.overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_right2left);
	}
	
    /**
     * Calls the number by system dialer, SIP or callback.
     * 
     * @param phoneNumber
     */
	public void callPhone(String phoneNumber) {
		
		// The checks run in order. The exact fixed number always goes to the system dialer. With
		// SIP enabled and Wi-Fi or mobile data active, numbers ending in the suffix get a toast
		// and others go to sipCall. Otherwise the call opens CallingActivity.
		boolean canSip = getUserPreferences().getBoolean(PREFS_CALL_SIP, false);
		
		if("4000000000".equals(phoneNumber)){
			Phone.getInstance().callBySystem(this, "4000000000");
		} else if (canSip && BaseActivity.canUseVoip(this)) {
			if (phoneNumber.endsWith("95105105")) {
				showToast("请使用回拨呼叫");
			}else {
				getApp().sipCall(phoneNumber);
			}
		} else {
			// An 8-character string ending in an 8-character suffix is exactly that suffix. It
			// gets an area code from the user's province, or "0755" when no province is found, so
			// a null province gives "075595105105".
			if (phoneNumber.endsWith("95105105") && phoneNumber.length() == 8) {
				String province = PlaceUtil.queryMobile(UserData.getInstance().phone);
				String areaCode = "0755";
				if(province != null) {
					areaCode = PlaceUtil.queryTelecomCode(province);
				}
				
				phoneNumber = areaCode + phoneNumber;
			}
			
			Intent intent = new Intent(this, CallingActivity.class);
			intent.putExtra("phone", phoneNumber);
			gotoActivity(intent);
		}
	}
	
	/**
	 * Only the active network's type is checked, and any mobile connection counts no matter its
	 * generation.
	 */
	public static boolean canUseVoip(Context context) {
		return isWifi(context) || is3G(context);
	}
	
	private static boolean isWifi(Context mContext) {
		ConnectivityManager cman = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cman.getActiveNetworkInfo();
		if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		
		return false;
	}        

    public static boolean is3G(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        return false;
    }
    
    protected BaseDialog showDialog(String message, String cancelButton,
			String... otherButtons) {
		// Uses the comm_pro string as the title.
		return showDialog(getResources().getString(R.string.comm_pro), message, cancelButton, otherButtons);
	}
	
	protected BaseDialog showDialog(String title, String message, String cancelButton,
			String... otherButtons) {

		// Returns null without building anything if the activity is finishing; otherwise the
		// dialog is returned even if it was not shown.
		if (isFinishing()) {
			return null;
		}
		BaseDialog dialog = new BaseDialog(this);
		dialog.setTitle(title);
		// Pads the message with blank lines above and below.
		dialog.setMessage("\n" + message + "\n");
		dialog.setCancelButton(cancelButton);
		dialog.setOtherButtons(otherButtons);
		if (!isFinishing()) {
			dialog.show();
		}

		return dialog;
	} 
	
	public void exitApp() {
		// Finishes the tracked screens, waits 200 ms ignoring any interruption, then kills its own
		// process.
		closeAllActivity();
		// kill the process
		try {
			Thread.sleep(200);
		} catch (Exception e) {
		}

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	protected void setCustomTitle(String title) {
		// Does nothing if the current layout has no tv_title view.
		View view = findViewById(R.id.tv_title);
		if(view != null) {
			((TextView) view).setText(title);
		}
	}
	
	public void setCustomTitle(int stringResourceId, boolean isback) {
		View view = findViewById(R.id.tv_title);
		if(view != null) {
			((TextView) view).setText(stringResourceId);
		}
		
		if (isback) {
			// Unlike tv_title, iv_title_back is not null-checked, so the layout must contain it.
			findViewById(R.id.iv_title_back).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							BaseActivity.this.finish();

						}
					});
		} else {
			findViewById(R.id.iv_title_back).setVisibility(View.GONE);
		}
	}
	
	public String openRawText(int id) {
		String text = null;
		// Reads the whole resource in one read into a buffer sized by available(), then decodes it
		// with the platform default charset. Any exception returns null, and try-with-resources
		// closes the stream.
		try (InputStream is = getResources().openRawResource(id)) {
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			text = new String(bytes);
		} catch (Exception e) {
		}
		
		return text;
	}
	
	public ElnetecApplication getApp() {
		return (ElnetecApplication) getApplication();
	}
	
	public void showToast(String message) {
		// Short here; the resource-id overload below shows its toast for Toast.LENGTH_LONG.
		showToast(message, Toast.LENGTH_SHORT);
	}

	protected void showToast(String message, int duration) {
		Toast.makeText(this, message, duration).show();
	}
	
	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	public void showProgressDialog(String title, String message,
			boolean indeterminate, boolean cancelable) {
		// Overwrites the field, so only the newest dialog can be dismissed through
		// dismissProgressDialog.
		progressDialog = ProgressDialog.show(this, title, message, indeterminate, cancelable);
	}
	
	public void dismissProgressDialog() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	public SharedPreferences getDefaultPreferences() {
		return Tools.getDefaultPreferences(this);
	}
	
	public SharedPreferences getUserPreferences() {
		return Tools.getUserPreferences(this);
	}

	/**
	 * Removes characters other than ASCII letters and digits. Each pass checks only the last
	 * character; if it is rejected, every occurrence of it is removed, the cursor moves to the end
	 * and a toast names it. For example, "ab#c#" becomes "abc".
	 */
	class MyTextWatcher implements TextWatcher {
		EditText editText;

		public MyTextWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				char str = s.charAt(s.length() - 1);
				if ((str >= 'a' && str <= 'z') || (str >= 'A' && str <= 'Z')
						|| (str >= '0' && str <= '9')) {

				} else {
					// setText fires afterTextChanged again, so another pass runs on the shortened
					// text until its last character is allowed or it is empty.
					editText.setText(s.toString().replace(String.valueOf(str), ""));
					editText.setSelection(editText.getText().length());
					showToast("不能输入特殊字符   " + str);
				}
			} 
		}

	}
	
	/**
	 * Shows only an OK button and has no early return, so a dialog is built and returned even when
	 * the activity is finishing.
	 */
	protected BaseDialog showDialog(String title, String message) {
		BaseDialog dialog = new BaseDialog(this);
		dialog.setTitle(title);
		dialog.setMessage("\n" + message + "\n");
		dialog.setCancelButton(R.string.comm_ok);
		if (!isFinishing()) {
			dialog.show();
		}
		return dialog;
	}
	
	protected BaseDialog showDialog(int titleId, String message) {
		// Resolves the title resource through sForR, then delegates to the string-title overload.
		return showDialog(sForR(titleId), message);
	}
	
	protected BaseDialog showDialog(String message) {
		return showDialog(R.string.comm_pro, message);
	}
	
	/**
	 * Pairs the toast with a shake animation and gives focus to the view it concerns.
	 */
	protected void alertToast(View view, String message) {
		showToast(message);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
		view.requestFocus();
	}

	protected void alertToast(View view, int messageId) {
		showToast(messageId);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
		view.requestFocus();
	}
	
	/**
	 * Builds the name once, lazily, so each subclass logs under its own simple class name.
	 */
	protected String TAG() {
		if (tag == null) {
			tag = this.getClass().getSimpleName();
		}

		return tag;

	}

	protected void Logi(String info) {

		Log.i(TAG(), info);

	}
	
	protected void sendAsyncBroadcast(final String action) {
		// Posting to the UI thread lets background code call this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(action);
				sendBroadcast(intent);
			}
		});
	}
	
	protected String sForR(int id) {
		return this.getResources().getString(id);
	}
	
	/**
	 * The dialog cannot be dismissed without a button. When finish is true, any button closes the
	 * activity, and button index 1 also opens the wireless settings screen.
	 */
	protected  void showNetworkException(final boolean finish) {
		BaseDialog dialog = new BaseDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(R.string.noNet);
		dialog.setCancelButton(R.string.know);
		dialog.setOtherButtons(new int[] { R.string.netSet });
		dialog.setListener(new BaseDialog.ActionListener() {

			@Override
			public void onClick(BaseDialog dialog, int index) {
				if (finish) {
					BaseActivity.this.finish();
				}
				if (index == 1) {
					BaseActivity.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}
			}
		});
		if (!isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Shows a progress dialog and opens a timed "update" event, then sends an "upgrade" request
	 * with the package name on a background thread. Back on the UI thread it dismisses the
	 * progress dialog, parses the reply, commits the event with the result code, and shows a
	 * dialog unless update details were read.
	 */
	protected void updateAction(final Context context) {
		showProgressDialog("", "正在检测新版本, 请稍候...", true, true);
		createUEvent("update", "normal");
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				ContentValues values = new ContentValues();
				values.put("packageName", getPackageName());
				return NetTools.getInstance().requestAction("upgrade", values);
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();

				JSONObject json = (JSONObject) result;
				boolean updateSuccess = false;
				String mess = "";
				// returnCode stays 0 if json is null or "result" cannot be read, and that value is
				// committed with the event.
				int returnCode = 0;
				try {
					mess = Tools.getJsonReason(json);
					if (json != null) {
						int resultCode = json.getInt("result");
						returnCode = resultCode;
						// Only result 0 reads the version fields; a missing field throws into the
						// catch. "must" counts as mandatory only when it equals "y".
						if (resultCode == 0) {
							String newVersion = json.getString("version");
							String updateInfo = json.getString("description");
							String updateUrl = json.getString("downUrl");
							int upgrade = json.getInt("upgradeCode");
							boolean must = "y".equals(json.get("must"));
							updateSuccess = true;
							Tools.checkNewVersion(newVersion, upgrade, updateUrl,
									updateInfo, false, context, must);
						}
					}
				} catch (Exception e) {
					// Any parsing failure replaces the server's reason with this fixed message.
					mess = "系统繁忙(886), 请稍后再试!";
				}
				commitUEvent(returnCode + "");

				if (!updateSuccess) {
					showDialog(R.string.comm_pro, mess);
				}
			}
		};

		new AsyncHttp(BaseActivity.this, handler).execute();
	}
}
