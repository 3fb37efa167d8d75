/*
 * Runs a nine-cell prize draw screen: it loads the page data from the server, animates a
 * highlighted cell around the grid while a draw request is answered, and shows the outcome in a
 * dialog. queryDrawingAction loads the page; its background step fills shared fields (id,
 * leftCount, times, winners list, prize counts, grid picture), and onPostExecute then copies them
 * into the views. A draw runs drawingAction and then doDrawing. The reply starts a worker thread
 * that posts cell numbers to handler, while a delayed DrawingResult parses the reply into
 * drawingPosition before the worker's last frame reads it. drawStep, drawingPosition and isDrawing
 * are shared between that thread and the UI thread, and a separate timer scrolls the winners list
 * every three seconds.
 */
package com.elnetec.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.elnetec.view.RoundAngleImageView;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the draw page; it is itself the click listener for its five buttons, and onClick
 * routes them by view id.
 */
public class LotteryActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	/**
	 * Sentinel for a failed or unparsed draw: DrawingResult stores it on any failure and the last
	 * animation frame then carries it. Because it lies outside 1 to 9, setChouJiangGongGeBG lights
	 * no cell, and the handler shows the request-failed dialog instead of a result.
	 */
	private static final int DRAWING_TIMEOUT = -100;

	private Button btn_share, btn_lotteryNum;
	private ImageView btn_startlottery;
	private ImageView iv_choujianggongge;
	private LinearLayout llyt_huodongtime;
	private TextView tv_noGetMsg, tv_hitList;
	private TextView tv_startTime, tv_endTime;
	/**
	 * Raw arrays from the server; the page query fills both, and DrawingResult replaces
	 * prizeCountListArray after each draw.
	 */
	private JSONArray hitListArray, prizeCountListArray;

	/** 上网赢流量--抽奖者活动抽奖机会 */
	private int leftCount = 0;// 抽奖次数
	/**
	 * Cell the draw landed on: drawingAction resets it to -1, DrawingResult sets it to the
	 * server's seqNumber or to DRAWING_TIMEOUT, and the worker copies it into the final frame.
	 */
	private int drawingPosition = DRAWING_TIMEOUT;
	/**
	 * Set by drawingAction and cleared by the worker thread just before it sends its last frame;
	 * while it is true, the navigation buttons and repeat draws are ignored and onKeyUp holds back
	 * back and menu key releases.
	 */
	private boolean isDrawing;// 是否正在抽奖

	/** 抽奖工具 */
	private int drawStep = -1;// 动画已走的步数
	/**
	 * Grid picture decoded from the cached file in init or by setDrawingPicture; while it is null,
	 * the bundled drawable is shown.
	 */
	private Bitmap drawingBitmap = null;// 背景抽奖Bitmap
	/**
	 * showLotteryDialog compares against this exact literal to choose cancel and retry buttons, so
	 * a change here must be matched there; doDrawing clears it to null and DrawingResult sets it
	 * from the reply's content.
	 */
	private String resultValue = "无效的结果, 是否重试？";
	private String startTime = "";
	private String endTime = "";
	/**
	 * Remaining stock per cell; showPrizeCount reads indexes 0 to 8, so it needs at least nine
	 * entries, and an entry of -1 leaves that cell's label blank.
	 */
	private int[] prizeCountList = null;
	/**
	 * Activity id from the page query; 0 means no running activity, so the start button does
	 * nothing and a failed query shows the return-to-main dialog.
	 */
	private int id = 0;
	/**
	 * Kept so handle() can put the text back into tv_hitList.
	 */
	private String hitList = null;

	/**
	 * Selectors for showLotteryDialog; they are only compared inside its switch.
	 */
	private final int DIALOG_LOTTERYSUC = 0;// 抽奖结果
	private final int DIALOG_LOTTERYFAIL = 1;// 没有抽奖机会
	private final int DIALOG_REQUESTFAIL = 2;// 请求失败

	/** 抽奖动画效果-定时器 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the thread that created the activity, so frames from the worker are applied
			// to the views there; the frame's cell is lit if it is 1 to 9, and every other cell is
			// cleared.
			setChouJiangGongGeBG(msg.what);
			// The worker moves drawStep to 11 after sending its tenth frame. drawStep then goes back to -1, and
			// the dialog depends on whether DrawingResult managed to parse a result.
			if (drawStep == 11) {
				drawStep = -1;
				if (drawingPosition == DRAWING_TIMEOUT) {
					showLotteryDialog(DIALOG_REQUESTFAIL);
				} else {
					showLotteryDialog(DIALOG_LOTTERYSUC);
				}
			}
		}
	};
	/**
	 * Worker body for one spin: one random first frame, then ten steps that each pick a cell
	 * different from the previous one. Sleeps are 200 ms for steps 1-4, 400 for 5-7, 800 for 8-9
	 * and 1200 for step 10, totalling 800 + 1200 + 1600 + 1200 = 4800 ms. That matches maxDelay in
	 * doDrawing, so the delayed DrawingResult has run before step 10 reads drawingPosition.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {

				Message message = new Message();
				message.what = suiJiShu();
				int lastCell = message.what;
				handler.sendMessage(message);

				drawStep = 1;
				while (drawStep <= 10) {
					message = new Message();
					message.what = suiJiShu();
					// Repeating the previous cell would look like a stall, so the else branch
					// undoes the coming increment and redraws for the same step; only the random
					// pick is compared, even on step 10, where the sent value is then swapped.
					if (lastCell != message.what) {
						if (drawStep <= 4) {
							Thread.sleep(200);
						} else if (drawStep <= 7) {
							Thread.sleep(400);
						} else if (drawStep <= 9) {
							Thread.sleep(800);
						} else if (drawStep == 10) {
							Thread.sleep(1200);
							// Cleared before the final frame is posted, so the buttons and keys
							// work again once the result dialog appears.
							isDrawing = false;
							System.out.println("drawingPosition的值为：---------》"
									+ drawingPosition);
							// The landing cell replaces the random pick; if DrawingResult failed,
							// this is DRAWING_TIMEOUT and no cell stays lit.
							message.what = drawingPosition;
						}

						handler.sendMessage(message);
						lastCell = message.what;
					} else {
						// 与上一格相同时重走这一步
						drawStep--;
					}
					drawStep++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	Thread drawThread;// 抽奖动画的线程
	Handler hitListHandler = new Handler();
	/**
	 * Auto-scrolls the winners list one line every 3 s and, once past the end, jumps back to the
	 * top; it reposts itself only while the text has more lines than fit, so a short list stops
	 * the timer.
	 */
	Runnable hitListScroller = new Runnable() {
		public void run() {
			int height = tv_hitList.getHeight();
			int scrollY = tv_hitList.getScrollY();
			int lineHeight = tv_hitList.getLineHeight();
			int lineCount = tv_hitList.getLineCount();
			// Pixels of text below the visible area. Example: 10 lines of 40 px, no padding, 200
			// px tall gives 400 - 200 = 200; scrollY steps 0, 40 ... 200, 240, and at 240 the jump
			// is -(200/40 + 1) * 40 = -240, back to 0.
			int bottomMargin = tv_hitList.getLineCount()
					* tv_hitList.getLineHeight() + tv_hitList.getPaddingTop()
					+ tv_hitList.getPaddingBottom() - tv_hitList.getHeight();

			double viewCount = Math.floor(height / lineHeight);// 向下取最接近的整数

			if (lineCount > viewCount) {
				tv_hitList.invalidate();
				if (scrollY > bottomMargin) {
					tv_hitList.scrollBy(0, -(bottomMargin / lineHeight + 1)
							* lineHeight);

				} else {
					tv_hitList.scrollBy(0, lineHeight);

				}
				hitListHandler.postDelayed(this, 3000);

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_lottery);
		init();
	}

	/**
	 * Binds the views and listeners first, because the query callbacks write to them, then shows
	 * any cached grid picture and starts the page query only when a network is available.
	 */
	void init() {
		/** --[必须]显示标题-- */
		setCustomTitle(getActivityTitleId(), true);

		/** --初始化控件-- */
		tv_noGetMsg = (TextView) findViewById(R.id.tv_noGetMsg);
		tv_hitList = (TextView) findViewById(R.id.tv_hitList);
		btn_startlottery = (ImageView) findViewById(R.id.btn_startlottery);
		btn_share = (Button) findViewById(R.id.btn_share);
		btn_lotteryNum = (Button) findViewById(R.id.btn_lotteryNum);
		iv_choujianggongge = (ImageView) findViewById(R.id.iv_choujianggongge);
		llyt_huodongtime = (LinearLayout) findViewById(R.id.llyt_huodongTime);
		tv_startTime = (TextView) findViewById(R.id.tv_startTime);
		tv_endTime = (TextView) findViewById(R.id.tv_endTime);
		this.findViewById(R.id.btn_lotteryrecord).setOnClickListener(this);
		this.findViewById(R.id.btn_lotteryruei).setOnClickListener(this);
		btn_share.setOnClickListener(this);
		btn_startlottery.setOnClickListener(this);
		btn_lotteryNum.setOnClickListener(this);

		LinearLayout wheelLayout = (LinearLayout) findViewById(R.id.ll_wheel);
		// Width and height are both set to this one value, so the grid area is square.
		int wh = Tools.getWindowsWidth(1.0);
		wheelLayout
				.setLayoutParams(new LinearLayout.LayoutParams(wh, wh));

		// openFileInput throws when no picture has been cached yet; the catch leaves the image
		// unset, and the query's success path sets one later.
		try {
			// 设置抽奖九宫格图片
			byte[] bt = readLocal("drawing.png");
			System.out.println("bt" + bt.length);
			if (bt != null && bt.length > 0) {
				drawingBitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
				iv_choujianggongge.setImageBitmap(drawingBitmap);
			} else {
				iv_choujianggongge.setImageResource(R.drawable.ic_choujiangjiugongge);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		// -------init data---------
		if (!Tools.isNetworkAvailable()) {
			showDialog(sForR(R.string.noNet));
		} else {
			queryDrawingAction();
		}
	}

	/** 查询上网赢流量抽奖资料 */
	private void queryDrawingAction() {
		// Loads page data: doInBackground returns null on success or a reason string otherwise,
		// and onPostExecute branches on that value. The retry button of the request-failed dialog
		// calls this again.
		showProgressDialog("", "正在连接服务器...", true, false);
		// Paired with commitUEvent in doInBackground, which reports the result code.
		createUEvent("drawing", "query");

		AsyncHttp.Handler onPostExecuteListener = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				JSONObject json = NetTools.getInstance().requestAction(
						"initLuckDrawPage");

				// 404 is reported when no JSON came back and 886 when parsing or the picture fetch
				// threw; otherwise the server's own result is reported.
				int result = 404;
				String reason = null;
				try {
					reason = Tools.getJsonReason(json);
					if (json != null) {
						result = json.getInt("result");
						// id is read before the result check, so onPostExecute can tell a missing
						// activity (id 0) from a network failure.
						id = json.getInt("id");
						if (result == 0 && id != 0) {
							leftCount = json.getInt("leftCount");

							startTime = json.getString("startTime");
							endTime = json.getString("endTime");
							hitListArray = json.getJSONArray("hitList");
							prizeCountListArray = json
									.getJSONArray("prizeCountList");
							String updateId = id + "";
							String downUrl = json.getString("downUrl");
							// An empty downUrl skips the picture refresh and keeps the picture
							// loaded in init.
							if (!"".equals(downUrl)) {
								setDrawingPicture(downUrl, updateId);
							}
							// Clearing the reason is what marks success for onPostExecute.
							reason = null;
						}
					}

				} catch (Exception e) {
					result = 886;
					reason = "系统繁忙(886), 请稍后再试!";
				}
				commitUEvent(result + "");
				return reason;
			}

			@Override
			public void onPostExecute(Object obj) {

				dismissProgressDialog();

				try {
					// null means success; the fields filled in doInBackground are now copied into
					// the views.
					if (obj == null) {
						if (drawingBitmap != null) {
							iv_choujianggongge.setImageBitmap(drawingBitmap);
						} else {
							iv_choujianggongge
									.setImageResource(R.drawable.ic_choujiangjiugongge);
						}

						if (hitListArray != null && hitListArray.length() > 0) {
							hitList = getHitlist(hitListArray);
							tv_hitList.setText(hitList);

							tv_hitList.setVisibility(View.VISIBLE);
							tv_noGetMsg.setVisibility(View.GONE);
							// Starts the winners list scroller, which stops on its own if the list
							// fits.
							hitListHandler.postDelayed(hitListScroller, 3000);

						} else {
							tv_hitList.setVisibility(View.GONE);
							tv_noGetMsg.setVisibility(View.VISIBLE);
						}

						if (prizeCountListArray.length() > 0) {
							prizeCountList = new int[prizeCountListArray
									.length()];
							for (int i = 0; i < prizeCountListArray.length(); i++) {
								prizeCountList[i] = prizeCountListArray
										.getInt(i);
							}
						}

						// An empty array leaves prizeCountList as it was, so the labels are drawn
						// only when there is data.
						if (prizeCountList != null && prizeCountList.length > 0) {
							showPrizeCount(prizeCountList);
						}

						if (startTime != null && startTime.length() > 0
								&& endTime != null && endTime.length() > 0) {
							llyt_huodongtime.setVisibility(View.VISIBLE);
							tv_startTime.setText(startTime);
							tv_endTime.setText(endTime);
						} else {
							llyt_huodongtime.setVisibility(View.GONE);
						}

						// Same labelling rule as in onActivityResult and DrawingResult: a positive
						// count is shown, and otherwise the button offers exchange.
						if (leftCount > 0) {
							btn_lotteryNum.setText("剩余次数：" + leftCount);
						} else {
							btn_lotteryNum.setText("兑换");
						}
					} else if (obj != null) {
						// Network up but id 0 means no activity is running; the dialog cannot be
						// cancelled, and its OK button calls slideActivity with MainTabActivity
						// and 3 and then finishes this screen.
						if (Tools.isNetworkAvailable() && id == 0) {
							View view = null;
							LayoutInflater inflater = getLayoutInflater();
							view = inflater.inflate(R.layout.toast, null);
							Button btn_ok = (Button) view
									.findViewById(R.id.btn_ok);
							BaseDialog dialog = new BaseDialog(
									LotteryActivity.this);
							dialog.setContentView(view);
							dialog.setCancelable(false);
							btn_ok.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									slideActivity(LotteryActivity.this,
											"MainTabActivity", 3);
									finish();
								}
							});
							dialog.show();
						} else {
							showDialog("与服务器连接失败, 请检查网络!");
						}

					}
				} catch (Exception e) {
					// Failures while filling the views show a message only when there was a
					// reason; on the success path nothing is shown.
					e.printStackTrace();
					if (obj != null) {
						try {
							showDialog(obj.toString());
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
			}
		};
		new AsyncHttp(this, onPostExecuteListener).execute();
	}

	/** 设置抽奖图片 */
	private void setDrawingPicture(String downUrl, String updateId)
			throws Exception {
		// Cache check: the preference "drawing" holds the id whose picture is in the file, so a
		// matching id reads the file and any other id downloads. Only a downloaded, non-null
		// picture is written back together with its id, and any I/O error propagates to the
		// query's catch as code 886.
		byte[] bt;
		String now = getDefaultPreferences().getString("drawing", "");
		String fileName = "drawing.png";
		boolean local = now.equals(updateId);// 是否有缓存
		System.out.println("《抽奖主页面》是否有缓存" + local);

		if (local) {
			bt = readLocal(fileName);
		} else {
			bt = NetTools.httpGetter(downUrl);

		}

		if (bt != null) {
			drawingBitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
			if (!local) {
				OutputStream os = openFileOutput(fileName, MODE_PRIVATE);
				os.write(bt);
				os.close();
				SharedPreferences.Editor edit = getDefaultPreferences().edit();
				edit.putString("drawing", updateId);
				edit.commit();
			}
		}
	}

	/** 读取本地存储的文件 */
	public byte[] readLocal(String fileName) throws Exception {
		// Sizes the buffer from available() and reads once; openFileInput throws when the file
		// does not exist, so callers handle that case in their catch blocks.
		byte[] bt = null;
		InputStream is = openFileInput(fileName);
		if (is != null) {
			bt = new byte[is.available()];
			is.read(bt);
			is.close();
		}
		return bt;
	}

	/** 控件事件 */
	public void onClick(View v) {
		// Navigation buttons are ignored while a spin runs; the start button needs a network and a
		// non-zero id, and drawingAction adds the isDrawing and leftCount checks.
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_lotteryNum:// 兑换抽奖机会
			if (!isDrawing) {
				intent = new Intent(this, LotteryNumActivity.class);
				intent.putExtra("leftCount", leftCount);// 补充抽奖机会
				startActivityForResult(intent, 0);
			}
			break;
		case R.id.btn_share:// 分享赚机会
			if (!isDrawing) {
				intent = new Intent(LotteryActivity.this, ShareActivity.class);
				intent.putExtra(ShareActivity.KEY_SHARE_TYPE, ShareActivity.SHARE_TYPE_DRAW);
				gotoActivity(intent);
			}
			break;
		case R.id.btn_lotteryrecord:// 中奖纪录
			if (!isDrawing) {
				gotoActivity(LotteryRecordAct.class);
			}
			break;
		case R.id.btn_lotteryruei:// 规则
			if (!isDrawing) {
				intent = new Intent();
				intent.setClass(this, LotteryRuleAct.class);
				this.startActivity(intent);
			}
			break;
		case R.id.btn_startlottery:// 开始抽奖
			if (!Tools.isNetworkAvailable()) {
				showDialog(sForR(R.string.noNet));
			} else {
				if (id != 0) {
					drawingAction();
				}
			}
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads the new count from the returned intent whatever the request or result code, so
		// LotteryNumActivity is expected to return data with a leftCount extra.
		leftCount = data.getExtras().getInt("leftCount");
		if (leftCount > 0) {
			btn_lotteryNum.setText("剩余次数：" + leftCount);
		} else {
			btn_lotteryNum.setText("兑换");
		}
	}

	/** 执行上网赢流量抽奖 */
	private void drawingAction() {
		// Entry point for a draw, from the start button and from the retry button of the result
		// dialog; the isDrawing guard stops a second tap from starting another request and thread.
		// With no draws left, it shows the exchange dialog instead.
		if (!isDrawing) {
			if (leftCount <= 0) {
				showLotteryDialog(DIALOG_LOTTERYFAIL);
			} else {
				// drawingPosition is reset to -1 below so a landing cell from a previous draw
				// cannot reach the next final frame.
				isDrawing = true;

				/** 启动抽奖动画 - Start */

				drawingPosition = -1;
				doDrawing();
			}
		}
	}

	/** 真正从交易服务器提交抽奖动作 */
	private void doDrawing() {
		// resultValue is cleared so an old message cannot show; startTime here is a local that
		// shadows the field and marks when the request began.
		resultValue = null;
		final long startTime = System.currentTimeMillis();
		createUEvent("drawing", "normal");

		AsyncHttp.Handler onPostExecuteListener = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				return NetTools.getInstance().requestAction("doLuckDraw");
			}

			@Override
			public void onPostExecute(Object result) {
				JSONObject json = (JSONObject) result;
				System.out.println("抽奖结果返回值：-----》" + json);
				final int maxDelay = 4800;// 奖品图片播放最少时间
				// Time the request took. DrawingResult is posted after maxDelay minus this,
				// clamped at 0: a 1000 ms request posts it at 3800 ms, before the worker's final
				// frame at about 4800 ms after start, and a 6000 ms request posts it at once.
				long delay = System.currentTimeMillis() - startTime;

				// 启动抽奖动画的线程
				drawThread = new Thread(runnable);
				// The spin starts only after the reply arrives, so request time is not part of the
				// animation.
				drawThread.start();

				/* 延时解析抽奖结果 */

				btn_lotteryNum.postDelayed(new DrawingResult(json),
						Math.max(0, maxDelay - delay));

				try {
					// A null reply throws here and is reported as 404; a code of 0 also calls
					// getApp().updateBalance().
					int code = json.getInt("result");
					commitUEvent(code + "");
					if (code == 0) {
						getApp().updateBalance();
					}

				} catch (Exception e) {
					commitUEvent("404");
				}
			}

		};
		new AsyncHttp(this, onPostExecuteListener).execute();
	}

	/** 抽奖结果解析 */
	class DrawingResult implements Runnable {

		/**
		 * Reply to parse; run is applied on the UI thread through btn_lotteryNum.postDelayed,
		 * timed to finish before the worker's final frame reads drawingPosition.
		 */
		private JSONObject json;

		public DrawingResult(JSONObject json) {
			this.json = json;
		}

		public void run() {
			try {

				// On result 0, it updates the count, landing cell, stock labels, button text and
				// message; missing content falls back to the invalid-result literal, which turns
				// the dialog into a retry prompt.
				if (json != null && json.getInt("result") == 0) {
					// 请求成功
					leftCount = json.getInt("leftCount");
					drawingPosition = json.getInt("seqNumber");
					prizeCountListArray = json.getJSONArray("prizeCountList");
					if (prizeCountListArray.length() > 0) {
						prizeCountList = new int[prizeCountListArray.length()];
						for (int i = 0; i < prizeCountListArray.length(); i++) {
							prizeCountList[i] = prizeCountListArray.getInt(i);
						}
					}

					if (prizeCountList != null && prizeCountList.length > 0) {
						showPrizeCount(prizeCountList);
					}

					if (leftCount > 0) {
						btn_lotteryNum.setText("剩余次数：" + leftCount);
					} else {
						btn_lotteryNum.setText("兑换");
					}

					if (json.getString("content") != null
							&& json.getString("content").length() > 0) {
						resultValue = json.getString("content");
					} else {
						resultValue = "无效的结果, 是否重试？";
					}

				} else {
					// 请求失败
					drawingPosition = DRAWING_TIMEOUT;
				}
			} catch (Exception e) {
				// A parse error after seqNumber was stored still resets the landing cell, so the
				// handler shows the request-failed dialog rather than a half-parsed result.
				drawingPosition = DRAWING_TIMEOUT;
			}
		}
	}

	/** 抽奖中禁止退出抽奖主页面 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning false for back or menu key releases during a spin skips the superclass
		// handling of those releases.
		if (isDrawing && (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)) {
			return false;
		} else {
			return super.onKeyUp(keyCode, event);
		}

	}

	/** 显示提示框 */
	private void showLotteryDialog(int id) {
		// id here is the dialog selector and shadows the activity id field. In each case the code
		// acts only on buttonIndex 1, which pairs with the single extra label passed in the array.
		BaseDialog dialog;
		switch (id) {
		case DIALOG_LOTTERYSUC:// 抽奖结果
			String btnStr3;
			String btnStr4;
			// Compared with the literal from DrawingResult: an invalid result offers cancel and
			// retry, and a real one offers OK and share.
			if (("无效的结果, 是否重试？").equals(resultValue)) {
				btnStr3 = "取消";
				btnStr4 = "重试";
			} else {
				btnStr3 = sForR(R.string.comm_ok);
				btnStr4 = "分享";
			}
			dialog = showDialog(resultValue, btnStr3, new String[] { btnStr4 });
			if (dialog != null) {
				dialog.setListener(new com.elnetec.view.BaseDialog.ActionListener() {
					public void onClick(BaseDialog dialog, int buttonIndex) {
						// 停止动画
						setChouJiangGongGeBG(-1);
						if (("无效的结果, 是否重试？").equals(resultValue)) {
							if (buttonIndex == 1) {
								// Retry runs a full new draw through drawingAction, which rechecks
								// isDrawing and leftCount.
								drawingAction();
							}
						} else {
							if (buttonIndex == 1) {
								Intent ZJShareIntent = new Intent(
										LotteryActivity.this,
										ShareActivity.class);
								ZJShareIntent.putExtra(ShareActivity.KEY_SHARE_TYPE, ShareActivity.SHARE_TYPE_PRIZE);
								// The landing cell goes to the share screen along with the prize
								// share type.
								ZJShareIntent.putExtra(ShareActivity.KEY_DRAW_POSITION,
										drawingPosition);
								startActivity(ZJShareIntent);
							}
						}
					}
				});
			}
			break;
		case DIALOG_LOTTERYFAIL:// 没有抽奖机会

			// With no draws left, the second button opens LotteryNumActivity for a result, which
			// onActivityResult reads back as the new count.
			dialog = showDialog("对不起, 您现在没有抽奖机会,\n马上使用话费兑换即可获得！",
					sForR(R.string.comm_cancel), new String[] { "兑换" });
			if (dialog != null) {
				dialog.setListener(new BaseDialog.ActionListener() {
					@Override
					public void onClick(BaseDialog dialog, int buttonIndex) {
						if (buttonIndex == 1) {
							Intent numIntent = new Intent(LotteryActivity.this,
									LotteryNumActivity.class);
							numIntent.putExtra("leftCount", leftCount);// 补充抽奖机会
							startActivityForResult(numIntent, 0);
						}
					}
				});
			}
			break;
		case DIALOG_REQUESTFAIL:// 请求交易失败
			// Retry here reloads the page data through queryDrawingAction rather than drawing
			// again.
			dialog = showDialog("系统繁忙(886), 请稍后再试!", sForR(R.string.comm_know),
					new String[] { "重试" });
			if (dialog != null) {
				dialog.setListener(new BaseDialog.ActionListener() {
					@Override
					public void onClick(BaseDialog dialog, int buttonIndex) {
						if (buttonIndex == 1) {
							queryDrawingAction();
						}
					}
				});
			}
			break;
		}
	}

	/**-- 抽奖动画效果 --*/

	/** 随机 */
	private int suiJiShu() {
		// Math.random() is in [0, 1), so this is 0 to 8 and the method returns a cell from 1 to 9;
		// for example, 0.95 * 9 = 8.55 truncates to 8, giving 9.
		int sj = (int) (Math.random() * 9);
		return sj + 1;
	}

	/** 设置点亮抽奖格子 */
	private void setChouJiangGongGeBG(int num) {
		((RoundAngleImageView) findViewById(R.id.iv_lottery1))
				.setBackgroundResource((1 == num) ? R.drawable.bg_xuanzhong : 0);
		((RoundAngleImageView) findViewById(R.id.iv_lottery2))
				.setBackgroundResource((2 == num) ? R.drawable.bg_xuanzhong : 0);
		((RoundAngleImageView) findViewById(R.id.iv_lottery3))
				.setBackgroundResource((3 == num) ? R.drawable.bg_xuanzhong : 0);
		((RoundAngleImageView) findViewById(R.id.iv_lottery4))
				.setBackgroundResource((4 == num) ? R.drawable.bg_xuanzhong : 0);
		((RoundAngleImageView) findViewById(R.id.iv_lottery5))
				.setBackgroundResource((5 == num) ? R.drawable.bg_xuanzhong : 0);
		((RoundAngleImageView) findViewById(R.id.iv_lottery6))
				.setBackgroundResource((6 == num) ? R.drawable.bg_xuanzhong : 0);
		((RoundAngleImageView) findViewById(R.id.iv_lottery7))
				.setBackgroundResource((7 == num) ? R.drawable.bg_xuanzhong : 0);
		((RoundAngleImageView) findViewById(R.id.iv_lottery8))
				.setBackgroundResource((8 == num) ? R.drawable.bg_xuanzhong : 0);
		((RoundAngleImageView) findViewById(R.id.iv_lottery9))
				.setBackgroundResource((9 == num) ? R.drawable.bg_xuanzhong : 0);
	}

	/** 抽奖格奖品剩余份数显示 */
	private void showPrizeCount(int[] prizeCountList) {
		((TextView) findViewById(R.id.tv_lottery1)).setText(-1 == prizeCountList[0] ? ""
				: prizeCountList[0] + "份");
		((TextView) findViewById(R.id.tv_lottery2)).setText(-1 == prizeCountList[1] ? ""
				: prizeCountList[1] + "份");
		((TextView) findViewById(R.id.tv_lottery3)).setText(-1 == prizeCountList[2] ? ""
				: prizeCountList[2] + "份");

		((TextView) findViewById(R.id.tv_lottery4)).setText(-1 == prizeCountList[3] ? ""
				: prizeCountList[3] + "份");
		((TextView) findViewById(R.id.tv_lottery5)).setText(-1 == prizeCountList[4] ? ""
				: prizeCountList[4] + "份");
		((TextView) findViewById(R.id.tv_lottery6)).setText(-1 == prizeCountList[5] ? ""
				: prizeCountList[5] + "份");
		((TextView) findViewById(R.id.tv_lottery7)).setText(-1 == prizeCountList[6] ? ""
				: prizeCountList[6] + "份");
		((TextView) findViewById(R.id.tv_lottery8)).setText(-1 == prizeCountList[7] ? ""
				: prizeCountList[7] + "份");
		((TextView) findViewById(R.id.tv_lottery9)).setText(-1 == prizeCountList[8] ? ""
				: prizeCountList[8] + "份");

	}

	/** 获取中奖名单字符串 */
	private String getHitlist(JSONArray hitlist) {
		// Numbers entries from 1 and puts a blank line between entries but none after the last:
		// ["a", "b"] gives "1.a\n\n2.b". A bad entry stops the loop, and what was built so far is
		// returned.
		StringBuffer sb = new StringBuffer();
		try {
			for (int i = 0; i < hitlist.length(); i++) {
				String content;
				if (i < (hitlist.length() - 1)) {
					content = "" + (i + 1) + "." + hitlist.getString(i) + "\n\n";
				} else {
					content = "" + (i + 1) + "." + hitlist.getString(i);
				}
				sb.append(content);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Back clears both handlers and finishes before the key also reaches the superclass; centre,
	 * left, right and enter restart the list scroller through handle().
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			hitListHandler.removeCallbacks(hitListScroller);
			handler.removeCallbacks(runnable);
			finish();
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			handle();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			handle();
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			handle();
			break;
		case KeyEvent.KEYCODE_ENTER:
			handle();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removing first keeps a single pending scroller; the text is set again and the 3 s countdown
	 * restarts.
	 */
	private void handle() {
		hitListHandler.removeCallbacks(hitListScroller);
		tv_hitList.setText(hitList);
		hitListHandler.postDelayed(hitListScroller, 3000);
	}

	protected void onDestroy() {
		// Stops the list scroller so it no longer touches tv_hitList once the screen is gone.
		hitListHandler.removeCallbacks(hitListScroller);
		handler.removeCallbacks(runnable);
		// The animation runs on its own thread: the interrupt ends its sleep, and frames it has
		// already sent are dropped.
		if (drawThread != null) {
			drawThread.interrupt();
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public int getActivityTitleId() {
		return R.string.earn4;
	}

}
