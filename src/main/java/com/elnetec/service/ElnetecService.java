/*
 * A started service that handles two intent actions and is neither bound nor restarted after being
 * killed. The login action turns the message into a system entry of the message centre, sends a
 * reload broadcast and pops the entry up in DialogAct. The notice-mode action saves the mode and
 * sends the same reload broadcast.
 */
package com.elnetec.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.elnetec.activity.BaseActivity;
import com.elnetec.activity.DialogAct;
import com.elnetec.data.MessageData;
import com.elnetec.helper.MessageHelper;
import com.elnetec.utils.Tools;
import com.wjt.extralib.utils.UserData;

/**
 * Background work of the calling app, driven by the actions the screens send:
 * "cn.tallk.login" (extra msg; its extra first is for MainTabActivity): the server's welcome
 * message goes into the message centre and pops up; "cn.tallk.notice.mode" (extra mode): stores
 * the notice mode and has the message centre reload.
 */
public class ElnetecService extends Service {
	private static final String THIS_FILE = "ElnetecService";
	public static final String PREFS_NOTICE_MODE = "notice.mode";
	public static final String CATEGORY_SYSTEM = "系统消息";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent leaves action null, so neither branch runs and the call only logs.
		String action = intent == null ? null : intent.getAction();
		Log.i(THIS_FILE, "onStartCommand action=" + action);
		if (BaseActivity.ACTION_USER_LOGIN.equals(action)) {
			onLogin(intent.getStringExtra("msg"));
		} else if (BaseActivity.ACTION_NOTICE_MODE.equals(action)) {
			// commit() writes synchronously, so the mode is saved before the broadcast below makes
			// the centre reload; a missing extra stores 0.
			Tools.getUserPreferences(this).edit().putInt(PREFS_NOTICE_MODE, intent.getIntExtra("mode", 0)).commit();
			sendBroadcast(new Intent(BaseActivity.ACTION_NOTICE_CENTER));
		}
		return START_NOT_STICKY;
	}

	private void onLogin(String msg) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		MessageData md = new MessageData(CATEGORY_SYSTEM, CATEGORY_SYSTEM, msg, null);
		MessageHelper.getInstance().insert(UserData.getInstance().kcid, "center", md);
		sendBroadcast(new Intent(BaseActivity.ACTION_NOTICE_CENTER));

		Intent pop = new Intent(this, DialogAct.class);
		pop.setAction(BaseActivity.ACTION_NOTICE_POP);
		pop.putExtra("news", md);
		// An activity started from a Service context needs NEW_TASK.
		pop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(pop);
	}
}
