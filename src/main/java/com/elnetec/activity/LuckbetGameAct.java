/*
 * Runs a five-seat lucky-draw table screen. It joins and polls a table through the roundTable
 * request and shows up to four other players in seats 1–4 and the local player in seat 5. When the
 * server reports gameStatus 2, it plays a 3-2-1-0 countdown and then a red ball that steps around
 * the seats and stops on the winner's seat. The poll task, two worker threads and two Handlers
 * share fields such as count, WinerNum, isStart and leftMinuteList, so WinerNum must be set from
 * the poll result before startBet runs. A separate betPrizeList request fills the marquee, and
 * quitBet is sent on leaving or swapping tables.
 */
package com.elnetec.activity;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.wjt.lib.NetTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *抽奖游戏的页面
 */
public class LuckbetGameAct extends BaseActivity implements View.OnClickListener {

	/**
	 * Passed to exitGameAction: SWAP keeps this page open and re-queries after quitBet succeeds,
	 * while EXIT finishes the page first.
	 */
	private static final int FLAG_GAME_SWAP = 1;
	private static final int FLAG_GAME_EXIT = 2;
	private TextView tv_marquee, tv_betRule, tv_playerId1, tv_playerId2, tv_playerId3, tv_playerId4, tv_playerId5;
	private TextView tv_playerLeftMinute1, tv_playerLeftMinute2, tv_playerLeftMinute3, tv_playerLeftMinute4,
			tv_playerLeftMinute5, tv_myId, tv_myLeftMinute, tv_todayCount, tv_todaySuccess, tv_totalCount,
			tv_totalSuccess, tv_curPerson;
	private Button btn_changeTab, btn_leave;
	private ImageView iv_hongqiu1, iv_hongqiu2, iv_hongqiu3, iv_hongqiu4, iv_hongqiu5, iv_back;
	private LinearLayout llyt_player1, llyt_player2, llyt_player3, llyt_player4, llyt_player5, llyt_gamesTishi;
	private ImageView iv_daojishi_img;

	private int todayCount = 0;
	private int todaySuccess = 0;
	private int totalCount = 0;
	private int totalSuccess = 0;

	/**
	 * True from startBet until the ball stops; while set, the swap, leave, back-icon and back-key
	 * handlers do nothing.
	 */
	private boolean isStart = false;

	/**
	 * Poll interval in milliseconds, overwritten by the server's beat value times 1000 on each
	 * successful roundTable reply.
	 */
	private long QUERY_DELAY = 5000;
	private long beat_newMsg_time = 5000;

	private String sid = "";
	private int roomId = 0;
	private String tId = "";

	/**
	 * The single live poll task; each new query cancels the previous one, so only one poll chain
	 * runs at a time.
	 */
	private AsyncTask<Object, Object, Object> betGameTask;

	/**
	 * 1-based seat of the winner (seat 5 is the local player), found by matching winerUid against
	 * uidList; it stays -100 until a match is found.
	 */
	private int WinerNum = -100;
	private String winerUid = null;

	private int gameStatus = -1;
	/**
	 * The local player's actm value from the last poll; continueGame refuses to continue when it
	 * is below 2.
	 */
	private int leftMinute5 = 0;
	private String msg = null;
	private long uid = 0;
	/**
	 * Other players' pids in the order they filled seats 1–4, with the local uid appended last so
	 * that index i maps to seat i+1.
	 */
	private List<Long> uidList = null;
	private boolean isFirstCom = true;
	/**
	 * Parallel to uidList, holding actm values; shown after the draw only when it has exactly five
	 * entries.
	 */
	private List<Integer> leftMinuteList = null;
	/**
	 * Index of the last ball message, set by choujiangRunnable; the draw sends count+1 messages in
	 * all, numbered 0..count.
	 */
	private int count;

	/**
	 * Runs on a worker thread once the countdown reaches 0, and picks a random run length that is
	 * stretched so the ball lands on WinerNum.
	 */
	Runnable choujiangRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Hides the tip bar and clears the countdown digit one second later, on the UI
				// thread, while this thread sleeps for the same pause.
				iv_daojishi_img.postDelayed(new Runnable() {

					@Override
					public void run() {
						llyt_gamesTishi.setVisibility(View.GONE);
						setDaojishiBg(-1);
					}
				}, 1000);
				Thread.sleep(1000);
				// count is in 25..50 steps and shuijishu is the starting seat in 1..5; the seat
				// after the final step is (count+shuijishu) mod 5, where 0 means seat 5.
				count = getShuijishu(25, 50);
				int shuijishu = getShuijishu(1, 5);
				int mod = (count + shuijishu) % 5;
				if (mod == 0) {
					mod = 5;
				}
				// Extends count so that the final seat equals WinerNum. For example, count 30 and
				// start 3 give mod 3; a winner in seat 5 adds 2, so the final index 32 lands on 35
				// mod 5 = 0, which is seat 5. A winner in seat 1 adds 5-2=3, so 36 mod 5 gives
				// seat 1.
				if (mod < WinerNum) {
					count += (WinerNum - mod) + 0;
				} else if (mod - WinerNum == 1) {
					count += (5 - 1);
				} else if (mod - WinerNum == 2) {
					count += (5 - 2);
				} else if (mod - WinerNum == 3) {
					count += (5 - 3);
				} else if (mod - WinerNum == 4) {
					count += (5 - 4);
				}
				// Each message carries the seat to light; index 0 shows the start seat with no
				// delay.
				for (int i = 0; i <= count; i++) {
					Message msg = new Message();
					if (i == 0) {
						msg.what = shuijishu;
					} else {
						// For i ≥ 1 the seat is (i+shuijishu) mod 5 with 0 mapped to 5; with start
						// 3 the ball visits 4,5,1,2,3,…
						if (i + shuijishu < 5) {
							msg.what = i + shuijishu;
						} else {
							if ((i + shuijishu) % 5 == 0) {
								msg.what = 5;
							} else {
								msg.what = (i + shuijishu) % 5;
							}
						}
						// Slows the ball down: 100 ms per step until nine steps remain, then 300
						// ms, then 800 ms for the last two steps before the end, and 1000 ms
						// before the final seat.
						if (i < count - 9) {
							Thread.sleep(100);
						} else if (i < count - 5) {
							Thread.sleep(300);
						} else if (i < count - 2) {
							Thread.sleep(300);
						} else if (i <= count - 1) {
							Thread.sleep(800);
						} else if (i == count) {
							Thread.sleep(1000);
						}
					}
					// hongqiuHandler applies the seat on the UI thread and detects the last
					// message.
					hongqiuHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Counts handled ball messages from -1, so after count+1 messages it equals count and the draw
	 * is finished.
	 */
	private int ballStep = -1;
	Handler hongqiuHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setHongqiuBg(msg.what);
			ballStep++;
			// The last ball message ends the round: state is reset, the result dialog built from
			// the polled msg is shown, actm values are displayed, and the exit controls are
			// re-enabled.
			if (ballStep == count) {
				ballStep = -1;
				isStart = false;
				showLuckbetDialog(DIALOD_LUCKBET_SUCC);
				setGameOver_showLeftMinute();
				btn_changeTab.setEnabled(true);
				btn_leave.setEnabled(true);
				iv_back.setEnabled(true);
			}
		};
	};

	/**
	 * Countdown thread: it waits one second, sends 3 at once, then sends 2, 1 and 0 one second
	 * apart.
	 */
	Runnable daojishiRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				Thread.sleep(1000);
				for (int i = 3; i >= 0; i--) {
					try {
						Message msg = new Message();
						msg.what = i;
						if (i <= 2) {
							Thread.sleep(1000);
						}
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setDaojishiBg(msg.what);
			// Reaching 0 starts the ball thread, so the ball always follows a finished countdown.
			if (msg.what == 0) {
				new Thread(choujiangRunnable).start();
			}
		};
	};

	private final int DIALOD_LUCKBET_SUCC = 1;
	private final int DIALOG_LUCKBET_REQUESTFAIL = 2;
	private JSONArray jsonPlayerList;
	private JSONArray newMsgJsonArray;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_luckbetgame);
		setCustomTitle(getActivityTitleId(), true);
		initViews();
		setListeners();
	}

	/**
	 * Reads the SID, TABLEID and ROOMID extras (ROOMID defaults to 0) that every request sends,
	 * binds the views, then starts the queries.
	 */
	private void initViews() {
		sid = getIntent().getStringExtra("SID");
		roomId = getIntent().getIntExtra("ROOMID", 0);
		tId = getIntent().getStringExtra("TABLEID");
		tv_marquee = (TextView) findViewById(R.id.tv_marquee);
		tv_betRule = (TextView) findViewById(R.id.tv_betRule);
		iv_hongqiu1 = (ImageView) findViewById(R.id.iv_hongqiu1);
		iv_hongqiu2 = (ImageView) findViewById(R.id.iv_hongqiu2);
		iv_hongqiu3 = (ImageView) findViewById(R.id.iv_hongqiu3);
		iv_hongqiu4 = (ImageView) findViewById(R.id.iv_hongqiu4);
		iv_hongqiu5 = (ImageView) findViewById(R.id.iv_hongqiu5);
		llyt_player1 = (LinearLayout) findViewById(R.id.llyt_player1);
		llyt_player2 = (LinearLayout) findViewById(R.id.llyt_player2);
		llyt_player3 = (LinearLayout) findViewById(R.id.llyt_player3);
		llyt_player4 = (LinearLayout) findViewById(R.id.llyt_player4);
		llyt_player5 = (LinearLayout) findViewById(R.id.llyt_player5);
		tv_playerId1 = (TextView) findViewById(R.id.tv_playerId1);
		tv_playerId2 = (TextView) findViewById(R.id.tv_playerId2);
		tv_playerId3 = (TextView) findViewById(R.id.tv_playerId3);
		tv_playerId4 = (TextView) findViewById(R.id.tv_playerId4);
		tv_playerId5 = (TextView) findViewById(R.id.tv_playerId5);
		tv_playerLeftMinute1 = (TextView) findViewById(R.id.tv_playerLeftMinute1);
		tv_playerLeftMinute2 = (TextView) findViewById(R.id.tv_playerLeftMinute2);
		tv_playerLeftMinute3 = (TextView) findViewById(R.id.tv_playerLeftMinute3);
		tv_playerLeftMinute4 = (TextView) findViewById(R.id.tv_playerLeftMinute4);
		tv_playerLeftMinute5 = (TextView) findViewById(R.id.tv_playerLeftMinute5);
		llyt_gamesTishi = (LinearLayout) findViewById(R.id.llyt_gamesTishi);
		tv_curPerson = (TextView) findViewById(R.id.tv_curPerson);
		iv_daojishi_img = (ImageView) findViewById(R.id.iv_daojishi_img);
		btn_changeTab = (Button) findViewById(R.id.btn_changeTab);
		btn_leave = (Button) findViewById(R.id.btn_leave);
		tv_myId = (TextView) findViewById(R.id.tv_myId);
		tv_myLeftMinute = (TextView) findViewById(R.id.tv_myLeftMinute);
		tv_todayCount = (TextView) findViewById(R.id.tv_todayZongZhanji);
		tv_todaySuccess = (TextView) findViewById(R.id.tv_todayWinZhanji);
		tv_totalCount = (TextView) findViewById(R.id.tv_historyZongZhanji);
		tv_totalSuccess = (TextView) findViewById(R.id.tv_historyWinZhanji);
		iv_back = (ImageView) findViewById(R.id.iv_title_back);
        //初始化页面后查询下最新信息和总战绩信息
		if (!Tools.isNetworkAvailable()) {
			showDialog(sForR(R.string.noNet));
		} else {
			queryNewMsgAction();
		}
		// The table query runs even without a network; its failure path shows the re-enter dialog.
		queryBetGameAction();
	}

	/**
	 * nextInt(max+1) yields 0..max, and values below min are retried recursively, so the result
	 * lies in min..max inclusive.
	 */
	private int getShuijishu(int min, int max) {
		Random random = new Random();
		int s = random.nextInt(max + 1);
		if (s < min) {
			s = getShuijishu(min, max);
		}
		return s;
	}

	private void startBet() {
		isStart = true;
		new Thread(daojishiRunnable).start();
	}

	/**
	 * Writes the actm values into seats 1–5 and also into the local player's own label from index
	 * 4, which holds the local player's value because the local uid is appended last.
	 */
	private void setGameOver_showLeftMinute() {
		TextView[] playerLeftMinute = new TextView[] { tv_playerLeftMinute1, tv_playerLeftMinute2,
				tv_playerLeftMinute3, tv_playerLeftMinute4, tv_playerLeftMinute5 };
		if (leftMinuteList != null && leftMinuteList.size() == 5) {
			for (int i = 0; i < leftMinuteList.size(); i++) {
				playerLeftMinute[i].setText(leftMinuteList.get(i) + "分钟");
				if (i == 4) {
					tv_myLeftMinute.setText(leftMinuteList.get(i) + "分钟");
				}
			}
		}
	}

	/**
	 * Lights exactly the matching seat 1–5 and clears the others; any other value, such as -1,
	 * clears all five.
	 */
	private void setHongqiuBg(int i) {
		iv_hongqiu1.setBackgroundResource(i == 1 ? R.drawable.ic_hongqiu : 0);
		iv_hongqiu2.setBackgroundResource(i == 2 ? R.drawable.ic_hongqiu : 0);
		iv_hongqiu3.setBackgroundResource(i == 3 ? R.drawable.ic_hongqiu : 0);
		iv_hongqiu4.setBackgroundResource(i == 4 ? R.drawable.ic_hongqiu : 0);
		iv_hongqiu5.setBackgroundResource(i == 5 ? R.drawable.ic_hongqiu : 0);
	}

	/**
	 * slot is a 1-based slot number. A state of 1 shows the ball, and any other value clears it.
	 */
	private void setHongqiuBgForComing(int slot, int state) {
		ImageView[] hongqiuBg = new ImageView[] { iv_hongqiu1, iv_hongqiu2, iv_hongqiu3, iv_hongqiu4, iv_hongqiu5 };
		for (int j = 0; j < hongqiuBg.length; j++) {
			hongqiuBg[slot - 1].setBackgroundResource(state == 1 ? R.drawable.ic_hongqiu : 0);
		}
	}

	/**
	 * For n players, shows seats 1..n-1 plus seat 5, because the local player always sits in seat
	 * 5, and marks occupied seats with the ball image; values outside 1–5 change nothing.
	 */
	private void wanjiaShowOrHid(int count) {
		switch (count) {
		case 1:
			llyt_player1.setVisibility(View.INVISIBLE);
			llyt_player2.setVisibility(View.INVISIBLE);
			llyt_player3.setVisibility(View.INVISIBLE);
			llyt_player4.setVisibility(View.INVISIBLE);
			llyt_player5.setVisibility(View.VISIBLE);
			setHongqiuBgForComing(1, -1);
			setHongqiuBgForComing(2, -1);
			setHongqiuBgForComing(3, -1);
			setHongqiuBgForComing(4, -1);
			setHongqiuBgForComing(5, 1);
			break;
		case 2:
			llyt_player1.setVisibility(View.VISIBLE);
			llyt_player2.setVisibility(View.INVISIBLE);
			llyt_player3.setVisibility(View.INVISIBLE);
			llyt_player4.setVisibility(View.INVISIBLE);
			llyt_player5.setVisibility(View.VISIBLE);
			setHongqiuBgForComing(1, 1);
			setHongqiuBgForComing(2, -1);
			setHongqiuBgForComing(3, -1);
			setHongqiuBgForComing(4, -1);
			setHongqiuBgForComing(5, 1);
			break;
		case 3:
			llyt_player1.setVisibility(View.VISIBLE);
			llyt_player2.setVisibility(View.VISIBLE);
			llyt_player3.setVisibility(View.INVISIBLE);
			llyt_player4.setVisibility(View.INVISIBLE);
			llyt_player5.setVisibility(View.VISIBLE);
			setHongqiuBgForComing(1, 1);
			setHongqiuBgForComing(2, 1);
			setHongqiuBgForComing(3, -1);
			setHongqiuBgForComing(4, -1);
			setHongqiuBgForComing(5, 1);
			break;
		case 4:
			llyt_player1.setVisibility(View.VISIBLE);
			llyt_player2.setVisibility(View.VISIBLE);
			llyt_player3.setVisibility(View.VISIBLE);
			llyt_player4.setVisibility(View.INVISIBLE);
			llyt_player5.setVisibility(View.VISIBLE);
			setHongqiuBgForComing(1, 1);
			setHongqiuBgForComing(2, 1);
			setHongqiuBgForComing(3, 1);
			setHongqiuBgForComing(4, -1);
			setHongqiuBgForComing(5, 1);
			break;
		case 5:
			llyt_player1.setVisibility(View.VISIBLE);
			llyt_player2.setVisibility(View.VISIBLE);
			llyt_player3.setVisibility(View.VISIBLE);
			llyt_player4.setVisibility(View.VISIBLE);
			llyt_player5.setVisibility(View.VISIBLE);
			setHongqiuBgForComing(1, 1);
			setHongqiuBgForComing(2, 1);
			setHongqiuBgForComing(3, 1);
			setHongqiuBgForComing(4, 1);
			setHongqiuBgForComing(5, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the digit image for 0–3; any other value, such as -1, removes the image.
	 */
	private void setDaojishiBg(int s) {
		switch (s) {
		case 0:
			iv_daojishi_img.setImageResource(R.drawable.ic_num0);
			break;
		case 1:
			iv_daojishi_img.setImageResource(R.drawable.ic_num1);
			break;
		case 2:
			iv_daojishi_img.setImageResource(R.drawable.ic_num2);
			break;
		case 3:
			iv_daojishi_img.setImageResource(R.drawable.ic_num3);
			break;

		default:
			iv_daojishi_img.setImageResource(0);
			break;
		}
	}

	private void setListeners() {
		tv_betRule.setOnClickListener(this);
		btn_changeTab.setOnClickListener(this);
		btn_leave.setOnClickListener(this);
		iv_back.setOnClickListener(this);
	}

	/**
	 * Swap and leave are ignored while a draw is running; the rule dialog is shown only if the
	 * page isn't finishing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_betRule:
			BaseDialog dialog = new BaseDialog(this);
			dialog.setTitle("规则");
			dialog.setMessage(sForR(R.string.luckbetrule));
			dialog.setCancelButton(R.string.comm_ok);
			if (!isFinishing()) {
				dialog.show();
			}
			break;
		case R.id.btn_changeTab:
			if (!isStart) {
				exitGameAction(FLAG_GAME_SWAP);
			}
			break;
		case R.id.btn_leave:
			if (!isStart) {
				exitGameAction();
			}
			break;
		case R.id.iv_title_back:
			if (!isStart) {
				exitGameAction();
			}
			break;
		}
	}

	/**
	 * Button 0 continues to the next round and button 1 leaves; either way the ball is cleared and
	 * the tip bar shown again.
	 */
	private void showLuckbetDialog(int which) {
		switch (which) {
		case DIALOD_LUCKBET_SUCC:
			BaseDialog dialog = showDialog(msg, "继续玩", new String[] { "退出本桌" });
			if (dialog != null) {
				dialog.setListener(new BaseDialog.ActionListener() {

					@Override
					public void onClick(BaseDialog dialog, int buttonIndex) {
						setHongqiuBg(-1);
						llyt_gamesTishi.setVisibility(View.VISIBLE);
						if (buttonIndex == 0) {
							continueGame();
						}
						if (buttonIndex == 1) {
							exitGameAction();
						}
					}
				});
			}
			break;
		case DIALOG_LUCKBET_REQUESTFAIL:
			BaseDialog dialog1 = showDialog("系统繁忙(886), 请稍后再试!", sForR(R.string.comm_know),
					new String[] { "重试" });
			dialog1.setListener(new BaseDialog.ActionListener() {

				@Override
				public void onClick(BaseDialog dialog, int buttonIndex) {
					// Only button 1 (retry) re-runs both queries; button 0 just closes.
					if (buttonIndex == 1) {
						queryBetGameAction();
						queryNewMsgAction();
					}
				}
			});
			break;
		}
	}

	/**
	 * With leftMinute5 below 2, a top-up prompt appears: button 0 leaves the table, and button 1
	 * opens tab 2 of MainTabActivity and then leaves. Otherwise polling restarts for the next
	 * round.
	 */
	private void continueGame() {
		if (leftMinute5 < 2) {
			BaseDialog dialog = showDialog("对不起，您的账户余额不足，\n请充值后再试！", sForR(R.string.comm_cancel),
					new String[] { "充值" });
			dialog.setListener(new BaseDialog.ActionListener() {

				@Override
				public void onClick(BaseDialog dialog, int buttonIndex) {
					if (buttonIndex == 0) {
						dialog.dismiss();
						exitGameAction();
					}
					if (buttonIndex == 1) {
						slideActivity(LuckbetGameAct.this, "MainTabActivity", 2);
						exitGameAction();
					}
				}
			});
		} else {
			queryBetGameAction();
			queryNewMsgAction();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// During a draw, returns without calling super, so the default back handling is
			// skipped.
			if (isStart) {
				return false;
			} else {
				exitGameAction();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Polls the table state; a success either starts the draw (gameStatus 2) or schedules the next
	 * poll, so a single call keeps polling until a draw starts, an error occurs or the page is
	 * destroyed.
	 */
	private void queryBetGameAction() {
		// The connecting progress dialog appears only for the first query of this page.
		if (isFirstCom) {
			isFirstCom = false;
			showProgressDialog("", "正在连接服务器...", true, false);
		}
		if (betGameTask != null) {
			betGameTask.cancel(true);
		}
		// Used to subtract the request time from the poll interval: with beat 5 (5000 ms) and a
		// 1200 ms request, the next poll comes 3800 ms later.
		final long prevQueryTime = System.currentTimeMillis();
		createUEvent("luckbet", "query");
		betGameTask = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... arg0) {
				ContentValues cvs = new ContentValues();
				cvs.put("sid", sid);
				cvs.put("roomId", roomId);
				cvs.put("tableId", tId);
				JSONObject json = NetTools.getInstance().requestAction("roundTable", cvs);
				System.out.println("押注选择桌次坐下请求返回值---》" + json);
				// resultCode stays 404 for a null reply; any parse failure becomes 886. A non-null
				// return value means failure and is sent to onPostExecute.
				String resultCode = "404";
				String reason;
				try {
					reason = Tools.getJsonReason(json);
					if (json != null) {
						int result = json.getInt("result");
						resultCode = result + "";
						if (result == 0) {
							uid = json.getLong("uid");
							todayCount = json.getInt("todayCount");
							todaySuccess = json.getInt("todaySuccess");
							totalCount = json.getInt("totalCount");
							totalSuccess = json.getInt("totalSuccess");
							jsonPlayerList = json.getJSONArray("playerList");
							gameStatus = json.getInt("gameStatus");
							winerUid = json.getString("winer");
							msg = json.getString("msg");
							QUERY_DELAY = json.getInt("beat") * 1000;
							System.out.println("游戏人数和状态" + jsonPlayerList.length() + "," + gameStatus);
							// A null return is the success signal checked in onPostExecute.
							reason = null;
						}
					}
				} catch (Exception e) {
					resultCode = "886";
					reason = "系统繁忙(886), 请稍后再试!";
				}
				commitUEvent(resultCode);
				return reason;
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgressDialog();
				try {
					// An empty player list updates only the score counters and schedules no
					// further poll.
					if (result == null) {
						tv_todayCount.setText(todayCount + "");
						tv_todaySuccess.setText(todaySuccess + "");
						tv_totalCount.setText(totalCount + "");
						tv_totalSuccess.setText(totalSuccess + "");
						if (jsonPlayerList.length() > 0) {
							tv_curPerson.setText(jsonPlayerList.length() + "");
							wanjiaShowOrHid(jsonPlayerList.length());
							uidList = new ArrayList<Long>();
							leftMinuteList = new ArrayList<Integer>();
							int flag = 1;
							for (int i = 0; i < jsonPlayerList.length(); i++) {
								JSONObject playerObject = jsonPlayerList.getJSONObject(i);
								long pid = playerObject.getLong("pid");
								int money = playerObject.getInt("money");
								playerObject.getInt("seq");
								int actm = playerObject.getInt("actm");
								// The local player goes to seat 5 and is kept out of the seat
								// counter; others fill seats 1–4 in reply order, with money shown
								// as their minutes.
								if (uid == pid) {
									tv_myId.setText(uid + "");
									tv_playerId5.setText(uid + "");
									tv_myLeftMinute.setText(money + "分钟");
									tv_playerLeftMinute5.setText(money + "分钟");
									leftMinute5 = actm;
								} else {
									uidList.add(pid);
									leftMinuteList.add(actm);
									if (flag == 1) {
										tv_playerId1.setText(pid + "");
										tv_playerLeftMinute1.setText(money + "分钟");
									}
									if (flag == 2) {
										tv_playerId2.setText(pid + "");
										tv_playerLeftMinute2.setText(money + "分钟");
									}
									if (flag == 3) {
										tv_playerId3.setText(pid + "");
										tv_playerLeftMinute3.setText(money + "分钟");
									}
									if (flag == 4) {
										tv_playerId4.setText(pid + "");
										tv_playerLeftMinute4.setText(money + "分钟");
									}
									flag++;
								}
							}
							// Appending the local uid last makes uidList index 4 match seat 5 when
							// five players are present.
							uidList.add(uid);
							leftMinuteList.add(leftMinute5);
							// Status 2 means a draw: the winner's seat is resolved, the countdown
							// starts, and polling stops by returning without scheduling.
							if (gameStatus == 2) {
								for (int i = 0; i < uidList.size(); i++) {
									// Matches are compared as strings because winer is read as
									// text.
									if (winerUid.equals(uidList.get(i) + "")) {
										WinerNum = i + 1;
									}
								}
								startBet();
								getApp().updateBalance();
								btn_changeTab.setEnabled(false);
								btn_leave.setEnabled(false);
								return;
							}
							long delay = System.currentTimeMillis() - prevQueryTime;
							// A request that took longer than the interval polls again at once;
							// otherwise the rest of the interval is waited.
							if (delay > QUERY_DELAY) {
								queryBetGameAction();
							} else {
								// The delayed run checks its own task, so a poll scheduled by a
								// cancelled task (from a newer query or onDestroy) does nothing.
								final AsyncTask<Object, Object, Object> task = this;
								hongqiuHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										if (!task.isCancelled()) {
											queryBetGameAction();
										}
									}
								}, QUERY_DELAY - delay);
							}
						}
					} else {
						// A failed table query offers only leaving; any button quits the table.
						BaseDialog showDialog = showDialog("系统繁忙，请重新进入游戏！");
						showDialog.setListener(new BaseDialog.ActionListener() {

							@Override
							public void onClick(BaseDialog dialog, int buttonIndex) {
								exitGameAction();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		betGameTask.execute();
	}

	/**
	 * Fetches the prize list once and shows it in the marquee; it is called again only by the
	 * retry, continue and swap paths.
	 */
	private void queryNewMsgAction() {

		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... arg0) {
				return NetTools.getInstance().requestAction("betPrizeList");
			}

			@Override
			protected void onPostExecute(Object result) {
				JSONObject json = (JSONObject) result;
				System.out.println("押注选择桌次坐下最新奖励请求返回值：-----》" + json);
				String resultCode = "404";
				if (json != null) {
					try {
						int code = json.getInt("result");
						if (code == 0) {
							resultCode = "0";
							beat_newMsg_time = json.getInt("beat") * 1000;
							newMsgJsonArray = json.getJSONArray("prizeList");
							StringBuffer sBuffer = new StringBuffer();
							for (int i = 0; i < newMsgJsonArray.length(); i++) {
								JSONObject jsn = newMsgJsonArray.getJSONObject(i);
								long uid = jsn.getLong("uid");
								int mount = jsn.getInt("mount");
								// Each entry shows the player id in red via Html.fromHtml, and
								// entries are joined by a full-width semicolon with none after the
								// last.
								sBuffer.append("恭喜玩家" + "<font color='#FF0000'>" + uid + "</font>，获得" + mount
										+ "分钟话费奖励 ");
								if (i < newMsgJsonArray.length() - 1) {
									sBuffer.append("；");
								}
							}
							tv_marquee.setText(Html.fromHtml(sBuffer.toString()));
						}
					} catch (Exception ee) {
						resultCode = "886";
					}
				}
				commitUEvent(resultCode);
			}

		}.execute();
	}

	private void exitGameAction() {
		exitGameAction(FLAG_GAME_EXIT);
	}

	/**
	 * Sends quitBet in the background; on exit the page is finished right away, without waiting
	 * for the reply.
	 */
	private void exitGameAction(final int flag) {
		if (flag != FLAG_GAME_SWAP) {
			finish();
		}
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... arg0) {
				JSONObject json = NetTools.getInstance().requestAction("quitBet");
				System.out.println("押注游戏退出请求结果：" + json);
				String resultCode = "404";
				boolean success = false;
				try {
					Tools.getJsonReason(json);
					if (json != null) {
						int result = json.getInt("result");
						if (result == 0) {
							resultCode = "0";
							success = true;
							// On a swap, the page stays open and the table is queried again only
							// after quitBet returns result 0, from the UI thread.
							if (flag == FLAG_GAME_SWAP) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										queryBetGameAction();
										queryNewMsgAction();
									}
								});
							}
						}
					}
				} catch (Exception e) {
					resultCode = "886";
				}
				commitUEvent(resultCode);
				return success;
			}

		}.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the poll task also stops its pending delayed re-query, which checks
		// isCancelled.
		if (betGameTask != null) {
			betGameTask.cancel(true);
		}
	}

	public int getActivityTitleId() {
		return R.string.luckEarnPhoneFare;
	};
}
