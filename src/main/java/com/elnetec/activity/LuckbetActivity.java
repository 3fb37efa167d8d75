/*
 * Shows a room of betting tables and keeps it up to date while the screen is visible. onResume
 * starts a polling loop that calls the server's "enterRoom" action, stores the room, session and
 * counts, and rebuilds tables_personList, which MyGridViewAdapter draws as a grid of player
 * counts. A separate one-shot "betPrizeList" request fills the announcement board, and the shared
 * hander/runnable pair then scrolls it one line every 3 seconds. Choosing a table or quick game
 * checks leftMinute and, if allowed, stops the scrolling and opens LuckbetGameAct with the session
 * id, room id and table id.
 */
package com.elnetec.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LuckbetActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private final static String	THIS_FILE	= "LuckbetActivity";
	
	private Button btn_quickGame;
	private ImageView iv_fuHaoBang, iv_back;
	private TextView tv_betRule, tv_gongGaoPai, tv_curPersonNum, tv_curWinPersonNum;
	private GridView gv_tables;
	
	private CharSequence guangGaoPaiStr = null;
	private List<Map<String, Object>> tables_personList = null;
	private MyGridViewAdapter adapter;
	private AsyncTask<Object, Object, Object>	queryBetTabTask;
	
	private boolean isCheckedBox = false;
	private int curPersonNum = 0;
	private int curWinPersonNum = 0;
	private int roomId = 0;
	private String tableId = "";
	private int	table_pNum = 0;
	private String sid = "";
	/**
	 * Copied from UserData.totalCallTime here and again in onActivityResult; comingGame needs it
	 * to be at least 2 before a game can start.
	 */
	private int	leftMinute = 0;
	
	/**
	 * Milliseconds to wait between the starts of two enterRoom polls; replaced by the server's
	 * "beat" in seconds times 1000, so a beat of 5 gives 5000.
	 */
	private long QUERY_DELAY = 5000, beat_newMsg_time = 5000;
	/**
	 * Makes the "connecting" progress dialog appear only for the first poll; later polls refresh
	 * silently.
	 */
	private boolean isFirstCom = true;
	private JSONArray jsonTableList, newMsgJsonArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_luckbet);
		setCustomTitle(getActivityTitleId(), true);
		initViews();
		setListeners();
	}

	private void initViews() {
		leftMinute = UserData.getInstance().totalCallTime;
		iv_back = (ImageView) findViewById(R.id.iv_title_back);
		// Starting session id from preferences; each successful enterRoom reply overwrites both
		// this field and the stored "SID".
		sid =getDefaultPreferences().getString("SID", "");
		iv_fuHaoBang = (ImageView) findViewById(R.id.iv_fuHaoBang);
		tv_betRule = (TextView) findViewById(R.id.tv_betRule);
		gv_tables = (GridView) findViewById(R.id.gv_tables);
		tv_gongGaoPai = (TextView) findViewById(R.id.tv_guangGaoPai);
		btn_quickGame = (Button) findViewById(R.id.btn_quickGame);
		
		tv_curPersonNum = (TextView) findViewById(R.id.tv_curPersonNum);
		tv_curPersonNum.setText(Html.fromHtml("当前游戏人数：<font color='#fff000'>" + curPersonNum + "</font>人"));
		
		tv_curWinPersonNum = (TextView) findViewById(R.id.tv_curWinPersonNum);
		tv_curWinPersonNum.setText(Html.fromHtml("已有<font color='#fff000'>" + curWinPersonNum + "</font>人获得<font color='#fff000'>10分钟</font>奖励"));
		
		// The rule dialog appears only once per install: the flag is stored as the string "true"
		// and checked by string comparison.
		String isFirstStr =	getDefaultPreferences().getString("isFirstComed", "");
		boolean isFirstComed = "true".equals(isFirstStr);
		SharedPreferences.Editor editor = getDefaultPreferences().edit();
		if (!isFirstComed) {
			showRuleDialog();
			editor.putString("isFirstComed", "true").commit();
		}

		// Must run before the adapter is set, so the grid shows nine placeholder tables with count
		// 0 until the first reply arrives.
		initTabData();
		
		adapter = new MyGridViewAdapter();
		gv_tables.setAdapter(adapter);
		gv_tables.setSelector(new ColorDrawable(0));
		
		if (!Tools.isNetworkAvailable()) {
			showDialog(sForR(R.string.noNet));
		} else {
			queryNewMsgAction();
		}
	}

	/**
	 * Placeholder entries hold only "pCount"; "tId" exists only in entries built from server data.
	 */
	private void initTabData() {
		tables_personList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 9; i++) { 
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("pCount", 0);
			tables_personList.add(map);
		}
	}
	
	private void setListeners() {
		iv_fuHaoBang.setOnClickListener(this);
		tv_betRule.setOnClickListener(this);
		btn_quickGame.setOnClickListener(this);
		gv_tables.setOnItemClickListener(this);
		iv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_betRule:
			showRuleDialog();
			break;
		case R.id.iv_fuHaoBang:
			// Stops the announcement scrolling before leaving; request code 1 makes
			// onActivityResult reload the announcements.
			hander.removeCallbacks(runnable);
			Intent intent = new Intent(this, LuckbetFuhaobangAct.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_quickGame:
			// An empty table id is passed for quick game instead of a chosen table.
			comingGame("");
			break;
		case R.id.iv_title_back:
			hander.removeCallbacks(runnable);
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// "noTishi" is written by the confirmation dialog's checkbox; once it is "true", taps skip
		// the dialog and go straight to the full-table check.
		String noTips = getDefaultPreferences().getString("noTishi", "");
		boolean isNoTips = "true".equals(noTips);
		tableId = tables_personList.get(position).get("tId") + "";
		// pCount is stored as a boxed Integer, so it is cast back; a count of 5 is treated as a
		// full table here and in the dialog.
		table_pNum = (Integer) tables_personList.get(position).get("pCount");
		
		if (!isNoTips) {
			showLuckbetDialog();
		} else {
			if (table_pNum == 5) {
				showDialog("本桌人数已满,请选择其它桌！");
			} else {
				comingGame(tableId);
			}
		}
	}
	

	private void comingGame(String tid) {
		// A balance under 2 shows a recharge prompt instead; only button index 1 leaves, through
		// slideActivity to MainTabActivity, and then finishes this screen.
		if (leftMinute < 2) {
			BaseDialog dialog = showDialog("对不起，您的账户余额不足，\n请充值后再试！", sForR(R.string.comm_cancel), new String[] { "充值" });
			dialog.setListener(new BaseDialog.ActionListener() {
				@Override
				public void onClick(BaseDialog dialog, int buttonIndex) {
					if (buttonIndex == 1) { // 充值
						hander.removeCallbacks(runnable);
						slideActivity(LuckbetActivity.this, "MainTabActivity", 2);
						LuckbetActivity.this.finish();
					}
				}
			});
		} else {
			// Request code 0 makes onActivityResult re-read the balance and reload the
			// announcements when the game returns.
			hander.removeCallbacks(runnable);
			Intent leftMinuteIntent = new Intent(this, LuckbetGameAct.class);
			leftMinuteIntent.putExtra("SID", sid);
			leftMinuteIntent.putExtra("ROOMID", roomId);
			leftMinuteIntent.putExtra("TABLEID", tid);
			startActivityForResult(leftMinuteIntent, 0);
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Navigation keys restart the announcement cycle; the key still falls through to the
		// default handling below.
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
			keyCode == KeyEvent.KEYCODE_DPAD_LEFT  ||
			keyCode == KeyEvent.KEYCODE_DPAD_CENTER|| 
			keyCode == KeyEvent.KEYCODE_ENTER) {
			handle();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回
			hander.removeCallbacks(runnable);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Removing the pending runnable first keeps a single scroll cycle running, and the next scroll
	 * happens 3 seconds after the reset.
	 */
	private void handle() {
		hander.removeCallbacks(runnable);
		tv_gongGaoPai.setText(guangGaoPaiStr);
		hander.postDelayed(runnable, 3000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the scroll loop so it does not keep touching the text view after the screen is
		// destroyed.
		hander.removeCallbacks(runnable);
	}
	
	private void showLuckbetDialog () {
		View view = getLayoutInflater().inflate(R.layout.dialog_luckbet, null);
		CheckBox box = (CheckBox) view.findViewById(R.id.cb_noshow);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		
		final BaseDialog dialog = new BaseDialog(this);
		dialog.setContentView(view);
		dialog.show();
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
				// Kept in a field, so the checkbox state also carries over to later dialogs in the
				// same activity.
				isCheckedBox = isChecked;
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				dialog.dismiss();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// Only the OK button saves the "don't show again" choice; cancel just closes the
				// dialog.
				if (isCheckedBox) {
					SharedPreferences.Editor editor = LuckbetActivity.this.getDefaultPreferences().edit();
					editor.putString("noTishi", "true");
					editor.commit();
				}
				dialog.dismiss();
				if (table_pNum == 5) {
					showDialog("本桌人数已满！");
				} else {
					comingGame(tableId);
				}
			}
		});
	}
	
	private void showRuleDialog() {
		BaseDialog dialog = new BaseDialog(this);
		dialog.setTitle("规则");
		dialog.setMessage(sForR(R.string.luckbetrule));
		dialog.setCancelButton(R.string.comm_ok);
		// Showing a dialog on a finishing activity is skipped, since its window may already be
		// going away.
		if (!isFinishing()) dialog.show();
	}
	
	/**
	 * Each call starts one poll, and its onPostExecute schedules the next, forming a loop that
	 * lasts until the latest task is cancelled.
	 */
	private void queryBetTabAction() {
		if (isFirstCom) {
			isFirstCom = false;
			showProgressDialog("", "正在连接服务器...", true, false);
		}
		
		// Cancelling the previous task keeps only one poll active; cancelled tasks block their own
		// scheduled restarts through the isCancelled checks.
		if (queryBetTabTask != null) 
			queryBetTabTask.cancel(true);
		
		Log.d(THIS_FILE, ">>>>>>>>>>>>queryBetTabAction>>>>>>>>>>"); 
		// Start time of this poll, used afterwards to work out how much of QUERY_DELAY is still
		// left.
		final long prevQueryTime = System.currentTimeMillis();
		createUEvent("luckbet", "query");
		queryBetTabTask = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				ContentValues cvs = new ContentValues();	// 拼参数
				cvs.put("sid", sid);	// 只有一个参数
				JSONObject json = NetTools.getInstance().requestAction("enterRoom", cvs);
				// statistics stays "404" when no JSON came back, becomes the server result code
				// otherwise, and "886" on any parse error.
				int result; String reason;String statistics="404";
				try {
					// reason is cleared to null only when result is 0, so a null return means
					// success; any other result keeps the text from getJsonReason.
					reason = Tools.getJsonReason(json);
					if (json != null) {
						result = json.getInt("result");
						statistics=result+"";
						if(result == 0) {
							// These fields are written on the background thread and read in
							// onPostExecute on the main thread.
							roomId = json.getInt("roomId"); 
							sid =  json.getLong("sid")+"";
							SharedPreferences.Editor edit = getDefaultPreferences().edit();
							edit.putString("SID", sid);
							edit.commit();
							curPersonNum = json.getInt("inRoomCount");
							curWinPersonNum = json.getInt("successCount");
							
							QUERY_DELAY = json.getInt("beat") * 1000;
							
							jsonTableList = json.getJSONArray("tableList"); 
							reason = null;
						}
					}
				} catch (Exception e){
					statistics="886";
					reason = "系统繁忙(886), 请稍后再试!";
				}
				commitUEvent(statistics);
				return reason;
			} 
			
			@Override
			protected void onPostExecute(Object result) {
				dismissProgressDialog();
				
				// Labels change only for non-zero counts, so a reply of 0 leaves the previous
				// text.
				if (result == null) {
					try {
						if (curPersonNum!=0)
							tv_curPersonNum.setText(Html.fromHtml("当前游戏人数：<font color='#fff000'>" + curPersonNum + "</font>人"));
						if (curWinPersonNum!=0)
							tv_curWinPersonNum.setText(Html.fromHtml("已有<font color='#fff000'>" + curWinPersonNum + "</font>人获得<font color='#fff000'>10分钟</font>奖励"));
						// An empty tableList keeps the previous tables; otherwise the list is
						// replaced as a whole and the grid is redrawn.
						if (jsonTableList.length() > 0) {
							tables_personList = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < jsonTableList.length(); i++) {
								JSONObject jObject = jsonTableList.getJSONObject(i);
								int tId = jObject.getInt("tId");
								int pCount = jObject.getInt("pCount");
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("tId", tId);
								map.put("pCount", pCount);
								tables_personList.add(map);
							}
							adapter.notifyDataSetInvalidated();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (result == null) {
					// Example: with QUERY_DELAY 5000 and a request that took 1200 ms, the next
					// poll is posted after 3800 ms; if it took 6000 ms, it starts at once.
					long delay = System.currentTimeMillis() - prevQueryTime;
					if (delay > QUERY_DELAY) {
						queryBetTabAction();
					} else {
						final AsyncTask<Object, Object, Object> task = this;
						hander.postDelayed(new Runnable(){
							@Override
							public void run() {
								// onPause cancels the latest task, which marks it as cancelled, so
								// a restart posted earlier is dropped; onResume begins a new loop.
								if (!task.isCancelled())
									queryBetTabAction();
							}}, QUERY_DELAY - delay);
					}
				} else {
					final AsyncTask<Object, Object, Object> task = this;
					// On failure, any button in the error dialog restarts polling unless the task
					// was cancelled in the meantime.
					BaseDialog dialog = showDialog(R.string.comm_pro, result.toString());
					dialog.setListener(new BaseDialog.ActionListener() {
						@Override
						public void onClick(BaseDialog dialog, int buttonIndex) {
							if (!task.isCancelled())
								queryBetTabAction();
						}
					});
				}
			}
		};
		queryBetTabTask.execute();
	}
	
	/**
	 * Runs once per call, from initViews and onActivityResult; only the scrolling repeats, not the
	 * request.
	 */
	private void queryNewMsgAction(){
		AsyncTask<Object, Object, Object> queryNewMsgTask = new AsyncTask<Object, Object, Object>(){

			@Override
			protected Object doInBackground(Object... arg0) {
				return NetTools.getInstance().requestAction("betPrizeList");
			}
			
			@Override
			protected void onPostExecute(Object result) {
				JSONObject json = (JSONObject)result;
				String statistics="404";
				try {
					Tools.getJsonReason(json);
					if (json != null) {
						if(json.getInt("result") == 0) {
							statistics="0";
							beat_newMsg_time = json.getInt("beat")*1000;
							
							newMsgJsonArray = json.getJSONArray("prizeList");
							StringBuffer sb = new StringBuffer();
							for(int i=0;i<newMsgJsonArray.length();i++){
								JSONObject jsn = newMsgJsonArray.getJSONObject(i);
								long uid = jsn.getLong("uid");
								int mount = jsn.getInt("mount");
								// Each prize becomes one line ended by <br/>, with the player id
								// in red, so the line count of the text follows the list size.
								sb.append("恭喜玩家<font color='#FF0000'>" +uid + "</font>，获得"+mount+"分钟话费奖励 <br/>");
							}
							guangGaoPaiStr = Html.fromHtml(sb.toString());
							tv_gongGaoPai.setText(guangGaoPaiStr);
							hander.postDelayed(runnable, 3000);
						}
					}
				} catch (Exception e) {
					statistics="886";
				}
				commitUEvent(statistics);
			}
			
		};
		queryNewMsgTask.execute();
	}
	
	/**
	 * Shared by polling restarts and announcement scrolling; it is created with the activity, so
	 * its callbacks run on the main thread.
	 */
	Handler hander = new Handler();
	/**
	 * Scrolls the announcement board by one line every 3 seconds, and only keeps rescheduling
	 * itself while the text has more lines than fit.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			
			int measuredHeight = tv_gongGaoPai.getHeight();
			int scrollY = tv_gongGaoPai.getScrollY();
			int lineHeight = tv_gongGaoPai.getLineHeight();// 得到行高
			int lineCount = tv_gongGaoPai.getLineCount();

			// Largest useful scroll offset, meaning the full text height plus padding minus the
			// view height; with 10 lines of 30 px, no padding and a 120 px view, it is 180.
			int maxY = tv_gongGaoPai.getLineCount() * tv_gongGaoPai.getLineHeight()
					+ tv_gongGaoPai.getPaddingTop() + tv_gongGaoPai.getPaddingBottom()
					- tv_gongGaoPai.getHeight();

			// Integer division happens before floor, giving whole visible lines: 120 / 30 = 4.
			double floor = Math.floor(measuredHeight / lineHeight);
			
			if (lineCount > floor) {// 文本行数超出可见行数时滚动
				// With the example numbers, scrollY goes 0, 30 … 180, 210; once past 180 it jumps
				// back by (180/30+1)*30 = 210, returning to the top.
				if (scrollY > maxY) {
					tv_gongGaoPai.scrollBy(0, -(maxY/lineHeight+1)*lineHeight);
				} else {
					tv_gongGaoPai.scrollBy(0, lineHeight);
				}
				hander.postDelayed(runnable, 3000);
			}
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		leftMinute = UserData.getInstance().totalCallTime;
		// Both child screens lead to a fresh announcement fetch when they return.
		if (requestCode == 1 || requestCode == 0) {
			queryNewMsgAction();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Together with onResume, this keeps enterRoom polling active only while the screen is in
		// the foreground.
		if (queryBetTabTask != null) { 
			Log.w(THIS_FILE, "----------------- queryBetTabTask cancel -----------------");
			queryBetTabTask.cancel(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		queryBetTabAction();
	}
	
	@Override
	public int getActivityTitleId() { return R.string.luckEarnPhoneFare; }

	
	class MyGridViewAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Returns 0 while no list exists, so the grid can be attached before data is built.
			return tables_personList == null ? 0 : tables_personList.size();
		}

		@Override
		public Object getItem(int position) {
			return tables_personList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows through the tagged holder, so each row inflates its layout only
			// once.
			HolderView holderView = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(LuckbetActivity.this).inflate(R.layout.list_item_luckbet_tables, null);
				holderView = new HolderView();
				holderView.tv_curNum = (TextView) convertView.findViewById(R.id.tv_curNum);
				convertView.setTag(holderView);
			} else {
				holderView = (HolderView) convertView.getTag(); 
			}
			holderView.tv_curNum.setText("" + tables_personList.get(position).get("pCount"));
			
			return convertView;
		}
		
		class HolderView {
			TextView tv_curNum;
		}
	}
}
