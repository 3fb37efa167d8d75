/*
 * Shows a two-page screen where radio buttons and a ScrollLayout stay in step: checking a button
 * snaps to page 0 or 1, and a page change checks the matching button. loadData builds the message
 * rows from the current kcid's "center" groups. Row icons come from an UpdateADS loader whose
 * MSG_LOADED message reruns updatePageIconImage. Other entries open further activities, and one
 * opens this package's store page and starts a watcher thread that may call queryGift. A receiver,
 * registered in onCreate and removed in onDestroy, reloads messages or posts a reward
 * notification.
 */
package com.elnetec.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetec.R;
import com.elnetec.data.MessageData;
import com.elnetec.helper.MessageHelper;
import com.elnetec.helper.NotifiManager;
import com.elnetec.helper.UpdateADS;
import com.elnetec.service.ElnetecService;
import com.elnetec.utils.Tools;
import com.elnetec.view.OnViewChangeListener;
import com.elnetec.view.ScrollLayout;
import com.wjt.extralib.core.Comment;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import java.util.List;

import org.json.JSONObject;

public class EarnActivity extends AdsActivity implements View.OnClickListener,
		OnViewChangeListener {
	/** DEBUG TAB */
	private static final String THIS_FILE = "EarnActivity";

	public static String insuranceUrl;

	private RadioButton rbMsg;
	private RadioButton rbEarn;
	private ScrollLayout sl;
	private List<MessageData> list;
	private LinearLayout contentView;

	private View noneTipsView;
	private UpdateADS iconUA;
	private ImageView[] pageImageView;
	private View v_haoping;

	/**
	 * Static, so it is shared by the watcher thread, onActivityResult and onDestroy; clearing it
	 * ends the counting loop in runnable.
	 */
	private static boolean isRun = false;
	private long time = 0;
	/**
	 * Milliseconds counted by runnable, raised by 1000 per poll in which the watched package is
	 * still on top.
	 */
	private int runTotalTime;
	private final int message_success = 1001;
	private final int message_failed = 1002;
	/**
	 * Shows the rating entry only when the callback reports true; init hides it until then.
	 */
	private Comment.CommentListener mCommentShowListener = new Comment.CommentListener() {
		@Override
		public void onShowCommnet(boolean b) {
			if (b)
				v_haoping.setVisibility(View.VISIBLE);
			else
				v_haoping.setVisibility(View.GONE);
			super.onShowCommnet(b);
		}
	};

	/** 图标加载完成后刷新 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UpdateADS.MSG_LOADED:
				updatePageIconImage();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab_find);

		init();
		initAdsView();
		sl.setGuide(false);

		// Both actions go to the single receiver field, which onDestroy unregisters.
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.wjt.adskd.award");
		filter.addAction("cn.tallk.notice.center");

		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// Clearing the flag here also stops a watcher thread still counting after the screen is
		// gone.
		isRun = false;
	}

	@Override
	public int getActivityTitleId() {
		return R.string.tab_find;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so ads and the rating entry's visibility are
		// rechecked each time.
		updateAds();

		Comment.getIsShowComment(mCommentShowListener);
	}

	private void init() {
		/** 设置标题 */
		setCustomTitle(getActivityTitleId(), false);

		rbEarn = (RadioButton) findViewById(R.id.rb_earn);
		rbEarn.setOnCheckedChangeListener(checkedChangeLis);

		rbMsg = (RadioButton) findViewById(R.id.rb_msg);
		rbMsg.setOnCheckedChangeListener(checkedChangeLis);

		sl = (ScrollLayout) findViewById(R.id.sl_find);
		sl.SetOnViewChangeListener(this);
		// Starts on page 0, which OnViewChange maps to rbEarn.
		sl.setCurlayout(0);

		int[] ids = { R.id.tv_lotteryt, R.id.tv_recommend, R.id.tv_checkin,
				R.id.tv_share, R.id.tv_luckbet, R.id.tv_super, R.id.tv_haoping,
				R.id.v_good_apps, R.id.v_shop };

		// Each id gets this activity as click listener; onClick tells them apart by view id.
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}

		contentView = (LinearLayout) findViewById(R.id.llyt_news);
		noneTipsView = findViewById(R.id.none_tips);
		// The loader must exist before loadData runs, because updatePageIconImage reads bitmaps
		// from it.
		iconUA = new UpdateADS(this, "QueryNewsImg", mHandler, "News");
		iconUA.updateADS();

		v_haoping = findViewById(R.id.tv_haoping);
		v_haoping.setVisibility(View.GONE);
		// Called last because it needs contentView, noneTipsView and iconUA, which are all
		// assigned above.
		loadData();
	}

	/**
	 * Packs the type into arg1 and a text built from the error code and message into obj, then
	 * lets handler show it on its thread.
	 */
	public void updateScoreFailed(int type, int error, String msg) {
		Message message = new Message();
		message.what = message_failed;
		message.arg1 = type;
		message.obj = "[updateScoreFailed]:" + error + "/" + msg;
		handler.sendMessage(message);
		Log.d(THIS_FILE, "message_failed:code=" + error + ",error=" + msg);
	}

	/**
	 * Sends current, change and unit in a Bundle to handler. The balance refresh runs directly on
	 * the calling thread.
	 */
	public void updateScoreSuccess(int type, int current, int change,
			String unit) {
		Message message = new Message();
		Bundle data = new Bundle();
		message.what = message_success;
		message.arg1 = type;
		data.putInt("current", current);
		data.putInt("change", change);
		data.putString("unit", unit);
		message.setData(data);
		handler.sendMessage(message);
		Log.d(THIS_FILE, "message_success:type=" + type + ",current=" + current
				+ ",change=" + change + unit);
		getApp().updateBalance();
	}

	/**
	 * For message_success, type 1 toasts the current value and unit, type 2 also the change, and
	 * other types toast nothing. message_failed always toasts obj. Both cases return from inside,
	 * so the last super call runs only for other codes.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case message_success:
				switch (msg.arg1) {
					case 1:
						int current = msg.getData().getInt("current");
						String unit = msg.getData().getString("unit");
						Toast.makeText(EarnActivity.this,
								"\u5f53\u524d\u4e3a:" + current + ",\u5355\u4f4d:" + unit,
								Toast.LENGTH_SHORT).show();
		
						super.handleMessage(msg);
						return;
					case 2:
						int current2 = msg.getData().getInt("current");
						int change2 = msg.getData().getInt("change");
						String unit2 = msg.getData().getString("unit");
						Toast.makeText(
								EarnActivity.this,
								"\u5df2\u6d88\u8017:" + change2 + "\u5269\u4f59\u4e3a:"
										+ current2 + ",\u5355\u4f4d:" + unit2,
								Toast.LENGTH_SHORT).show();
		
						super.handleMessage(msg);
						return;
					default:
						super.handleMessage(msg);
						return;
				}
			case message_failed:
				Toast.makeText(EarnActivity.this, "" + msg.obj,
						Toast.LENGTH_SHORT).show();
				switch (msg.arg1) {
					default:
						super.handleMessage(msg);
						return;
				}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void OnViewChange(int view) {
		// Page 0 checks rbEarn and any other index checks rbMsg. The check fires CheckedChangeLis,
		// which snaps to the page already shown.
		if (view == 0)
			rbEarn.setChecked(true);
		else
			rbMsg.setChecked(true);
	}

	CompoundButton.OnCheckedChangeListener checkedChangeLis = new CheckedChangeLis();

	class CheckedChangeLis implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Only the newly checked button moves the page, to the page OnViewChange maps it to.
			if (!isChecked)
				return;
			switch (buttonView.getId()) {
				case R.id.rb_earn:
					sl.snapToScreen(0);
					break;
				case R.id.rb_msg:
					sl.snapToScreen(1);
					break;
				default:
					break;
			}
		}

	}

	/** 加载数据 */
	private void loadData() {
		// Rebuilds the list from scratch, so reloads from the receiver do not duplicate rows. With
		// three groups there are three rows, pageImageView has length 3, and the rows carry tags 0
		// to 2.
		list = MessageHelper.getInstance().queryGroup(
				UserData.getInstance().kcid, "center");
		contentView.removeAllViews();
		pageImageView = new ImageView[list.size()];

		for (int i = 0; i < list.size(); i++) {
			MessageData md = list.get(i);
			View v = LinearLayout.inflate(this,
					R.layout.include_news_item, null);
			ImageView iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
			TextView tv_type = (TextView) v.findViewById(R.id.tv_type);
			TextView tv_content = (TextView) v.findViewById(R.id.tv_content);
			TextView tv_time = (TextView) v.findViewById(R.id.tv_time);
			View tv_message_count = v.findViewById(R.id.tv_message_count);

			int unreadCount = MessageHelper.getInstance().queryUnreadCount(
					UserData.getInstance().kcid, md.getCategory(), "center");

			// The badge shows only when the category has at least one unread message.
			tv_message_count.setVisibility(unreadCount == 0 ? View.GONE
					: View.VISIBLE);
			tv_type.setText(md.getCategory());
			tv_content.setText(md.getData3());
			tv_time.setText(md.getTimeString());

			// 设置图片
			iv_icon.setTag(md.getCategory());
			// The icon's tag is the category, which updatePageIconImage uses as the bitmap key.
			pageImageView[i] = iv_icon;
			contentView.addView(v);

			// The Integer index read back in onClick to pick the MessageData.
			v.setTag(i);
			v.setOnClickListener(this);
		}

		// An empty list shows the tip view and hides the row container.
		noneTipsView.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
		contentView.setVisibility(list.size() != 0 ? View.VISIBLE : View.GONE);
		// Icons missing now are filled in later by the MSG_LOADED message.
		updatePageIconImage();
	}

	/** 刷新ImageView */
	private void updatePageIconImage() {
		// Returns when there are no rows or loadData has not run yet.
		if (pageImageView == null || pageImageView.length <= 0) {
			return;
		}
		// Icons whose bitmap is not loaded yet are left unchanged.
		for (ImageView iv : pageImageView) {
			String key = (String) iv.getTag();
			Bitmap mycb = iconUA.getBitmap(key);
			if (mycb != null) {
				StateListDrawable stateListDrawable = new StateListDrawable();
				// mycb黑白处理
				Bitmap bmp = toWhitescale(mycb);
				if (bmp != null) {
					BitmapDrawable bd_white = new BitmapDrawable(bmp);
					// A StateListDrawable uses the first matching state set. The filtered copy
					// goes under pressed, focused and selected, and the empty set, which matches
					// anything, is added last as the default.
					stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, bd_white);
					stateListDrawable.addState(new int[] { android.R.attr.state_focused }, bd_white);
					stateListDrawable.addState(new int[] { android.R.attr.state_selected }, bd_white);
				}

				BitmapDrawable bd = new BitmapDrawable(mycb);
				stateListDrawable.addState(new int[] {}, bd);

				iv.setImageDrawable(stateListDrawable);
			}
		}
	}

	// 转黑白
	private Bitmap toWhitescale(Bitmap bmpOriginal) {
		// Returns null for null input. Otherwise it draws the original through the color filter
		// into a new ARGB_8888 bitmap of the same size.
		Bitmap bmpGrayscale = null;
		if (bmpOriginal != null) {
			int width, height;
			height = bmpOriginal.getHeight();
			width = bmpOriginal.getWidth();
			bmpGrayscale = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmpGrayscale);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			cm.set(new float[] { 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0,
					0, 0, 0, 1, 0 });
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			c.drawBitmap(bmpOriginal, 0, 0, paint);
		}
		return bmpGrayscale;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.llyt_news:
				// Expects the Integer index that loadData stored as the row's tag.
				int index = (Integer) v.getTag();
				MessageData md = list.get(index);
				Intent intent = new Intent(this, MessageActivity.class);
				intent.putExtra("category", md.getCategory());
				gotoActivity(intent);
				break;
			case R.id.v_shop:
				gotoActivity(ShopActivity.class);
				break;
			case R.id.tv_lotteryt:
				gotoActivity(LotteryActivity.class);
				break;
			case R.id.tv_checkin:
				gotoActivity(SigninActivity.class);
				break;
			case R.id.tv_recommend:
				gotoActivity(InviteActivity.class);
				break;
			case R.id.tv_share:
				Intent shareActivity = new Intent(this, ShareActivity.class);
				shareActivity.putExtra(ShareActivity.KEY_SHARE_TYPE, ShareActivity.SHARE_TYPE_SHARE);
				gotoActivity(shareActivity);
				break;
			case R.id.tv_haoping:
				// If starting the store intent throws, for example when no app handles the market
				// URI, the toast is shown and the watcher is not started.
				try {
					Uri uri = Uri.parse("market://details?id="
							+ this.getPackageName());
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
					// The request code 11111 is matched in onActivityResult to stop the counting
					// loop.
					startActivityForResult(marketIntent, 11111);
					String kcid = getDefaultPreferences().getString(
							"EARN_HAOPING_FIRST", "");
					// The watcher starts only while the kcid stored by queryGift differs from the
					// current account's.
					if (!UserData.getInstance().kcid.equals(kcid))
						new Thread(runnable).start();
				} catch (Exception e) {
					showToast("\u60a8\u8fd8\u6ca1\u6709\u5b89\u88c5\u5e94\u7528\u5e02\u573a");
				}
				break;
			case R.id.tv_luckbet:
				gotoActivity(LuckbetActivity.class);
				break;
			case R.id.tv_super:
				gotoActivity(WallActivity.class);
				break;
		}
	}

	/**
	 * The one-second sleep sets the poll rate that runTotalTime counts in 1000 ms steps. It
	 * returns "" when the task list is empty or reading it throws.
	 */
	private String getTaskPackageName() {
		ActivityManager activityManager = (ActivityManager) getSystemService("activity");
		String packageName = "";
		try {
			Thread.sleep(1000);
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
			if (!tasks.isEmpty()) {
				ComponentName topActivity = tasks
						.get(0).topActivity;
				packageName = topActivity.getPackageName();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return packageName;
	}

	/**
	 * Phase one polls until the top package is neither "android" nor this app, and remembers it.
	 * Phase two adds 1000 for each poll with that package on top. Polls with another package on
	 * top add nothing and do not reset the count. After 31 matching polls (31000 > 30000), isRun
	 * is cleared and queryGift runs.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			isRun = true;
			runTotalTime = 0;
			boolean flag = true;
			String packName = "";
			while (flag) {
				String top = getTaskPackageName();
				if (!("android".equals(top) || getPackageName().equals(top))) {
					packName = top;
					flag = false;
					Log.d(THIS_FILE, "packName:" + packName + "-----isRun:" + isRun);
					isRun = true;
				}
			}
			while (isRun) {
				String temp = getTaskPackageName();
				if (packName.equals(temp) && !"android".equals(temp)) {
					runTotalTime += 1000;
					Log.d(THIS_FILE, "应用市场包名：" + temp + ",运行时间：" + runTotalTime);
					if (runTotalTime > 30 * 1000) {
						isRun = false;
						runTotalTime = 0;
						queryGift();
					}
				}
			}
		}
	};

	/**
	 * 查询礼物
	 */
	private void queryGift() {
		// The request runs in doInBackground, and onPostExecute handles the JSONObject result.
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				return NetTools.getInstance().requestAction("goodComment");
			}

			@Override
			public void onPostExecute(Object result) {
				JSONObject rst = (JSONObject) result;
				String msg;
				try {
					msg = Tools.getJsonReason(rst);
					if (rst != null) {
						// Both 0 and 53 store the kcid so the watcher is not started again. Only 0
						// toasts, refreshes the balance and notifies ElnetecService.
						if (rst.getInt("result") == 0 || rst.getInt("result") == 53) {
							getDefaultPreferences().edit().putString(
									"EARN_HAOPING_FIRST", UserData.getInstance().kcid).commit();
							if (rst.getInt("result") == 0) {
								showToast("\u60a8\u83b7\u5f97\u4e863\u5206\u949f\u8d60\u9001\u8bdd\u8d39\uff01");
								getApp().updateBalance();
								Intent intent = new Intent(EarnActivity.this, ElnetecService.class);
								intent.setAction("cn.tallk.notice.mode");
								intent.putExtra("mode", 1);
								startService(intent);
							}
							return;
						}
					}
				} catch (Exception e) {
					// Used when reading the result throws, in place of the reason text.
					msg = "\u7cfb\u7edf\u7e41\u5fd9(886), \u8bf7\u7a0d\u540e\u518d\u8bd5!";
				}
				// Reached for any result other than 0 or 53, or for a null result.
				showToast(msg);
			}
		};
		AsyncHttp async = new AsyncHttp(this, handler);
		async.execute();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The center action reloads the message rows.
			if ("cn.tallk.notice.center".equals(intent.getAction())) {
				loadData();
			} else if ("com.wjt.adskd.award".equals(intent.getAction())) {
				String earn = intent.getStringExtra("award");
				// Only a non-empty award extra posts the notification, under a fixed id, and
				// refreshes the balance.
				if (!TextUtils.isEmpty(earn)) {
					String title = "\u8d85\u7ea7\u8d5a\u8bdd\u8d39"; // "超级赚话费"
					String text = String.format(
									"\u60a8\u901a\u8fc7\u8d85\u7ea7\u8d5a\u8bdd\u8d39\u83b7\u5f97\u7684%s\u8bdd\u8d39\u5956\u52b1\u5df2\u5230\u8d26\uff0c\u6b22\u8fce\u4f7f\u7528\uff01",
									earn); // "您通过超级赚话费获得的%s话费奖励已到账，欢迎使用！"
					NotifiManager.show(context, new Intent(), title, text, -93487);
					getApp().updateBalance();

				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the store ends phase two, so queryGift only runs if 30 seconds were
		// counted before this.
		if (requestCode == 11111)
			isRun = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first calls findActionBarTabsShowAtBottom, then default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			findActionBarTabsShowAtBottom();
		}
		return super.onKeyDown(keyCode, event);
	}
}
