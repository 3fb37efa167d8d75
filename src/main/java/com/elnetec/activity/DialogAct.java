/*
 * Shows one dialog layout whose content depends on the launching intent's action: a queue of
 * pushed notices, a sign-in prompt, an install prompt for a finished download, or the new
 * account's credentials after first registration. Notices pass through the static msgList.
 * showNotice queues a message and starts display if none is showing, and showNextNotice takes the
 * head of the queue. onDismiss animates the dialog out and calls showNextNotice when the exit
 * animation ends. When the queue is empty the activity finishes, so notices that arrive while one
 * is on screen are shown one after another.
 */
package com.elnetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.data.MessageData;
import com.elnetec.utils.Tools;
import com.wjt.lib.utils.DownloadUtil;

import java.io.File;
import java.util.Vector;

public class DialogAct extends BaseActivity {

	private View dialog;
	private TextView tvTitle;
	private TextView tvMsg;
	private Button btnOk;
	private Button btnCancel;

	/**
	 * Static, so queued notices belong to the class rather than to one activity instance and
	 * survive after it finishes; the Vector synchronises single add and remove calls.
	 */
	private static Vector<MessageData> msgList = new Vector<MessageData>();

	/**
	 * Per instance: true from the first showNotice call on, so later calls only enqueue and leave
	 * the current notice on screen.
	 */
	private boolean isShowing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog);

		dialog = findViewById(R.id.dialog);
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		tvMsg = (TextView) findViewById(R.id.dialog_msg);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		Intent intent = getIntent();

		// A null or unknown action matches none of these branches, so the layout stays with its
		// defaults and no button handlers are set.
		if ("cn.tallk.notice.pop".equals(intent.getAction()))
			showNotice(intent);
		else if ("cn.tallk.signin".equals(intent.getAction()))
			showSignin(intent);
		else if ("com.tallk.downloaded".equals(intent.getAction()))
			downloaded(intent);
		else if ("firstRegist".equals(intent.getAction()))
			firstRegist();
	}

	/**
	 * Values come from the default preferences; a missing key is concatenated as the text "null".
	 */
	private void firstRegist() {
		((TextView) findViewById(R.id.dialog_msg)).setText("\n你的账号：" + getDefaultPreferences().getString("username", null) + ",\n你的密码："
				+ getDefaultPreferences().getString("password", null) + "。\n请妥善保管！\n");
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setText(R.string.comm_know);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * When the download utility has no save path, nothing is filled in and no buttons get
	 * handlers.
	 */
	private void downloaded(Intent intent) {

		final String savePath = DownloadUtil.getInstace().getSavePath(this);
		String apkName;
		if (savePath != null) {
			// Keeps only the file name, e.g. "/sdcard/app/x.apk" gives pos 12, substring "/x.apk",
			// and "x.apk" after removing the slash.
			int pos = savePath.lastIndexOf('/');
			apkName = savePath.substring(pos).replaceAll("/", "");
			tvMsg.setText("\n" + apkName + "已下载完成！\n");
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText(R.string.about_instal);
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// A failure to open the file is only logged; the dialog closes either way.
						Tools.openFile(new File(savePath));
					} catch (Exception e) {
						e.printStackTrace();
					}
					finish();
				}
			});

			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(R.string.later_say);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	protected void showNotice(Intent intent) {
		MessageData md = (MessageData) intent.getSerializableExtra("news");
		if (md != null)
			msgList.add(md);

		if (!isShowing) {
			isShowing = true;
			showNextNotice();
		}
	}

	private void showNextNotice() {
		// Any exception while rendering, for example a null content, is only logged; by then the
		// notice has already been removed from the queue.
		try {
			// This is how the chain of notices ends: after the last one is dismissed, the next
			// call finds the queue empty and closes the activity.
			if (msgList.size() == 0) {
				finish();
			} else {

				MessageData md = msgList.remove(0);
				String title = md.getTitle();
				String content = md.getContent();
				final String action = md.getAction();
				tvTitle.setText(title);

				// Example: "Pay (10 yuan) now" gives first 4 and last 13, so "(10 yuan)" is
				// coloured red between "Pay " and " now"; with no ')' last is 0 and the plain
				// branch runs.
				int first = content.indexOf("(");
				int last = content.lastIndexOf(")") + 1;

				// highlight the bracketed part only when a ')' follows the first '('
				if (first != -1 && last > first) {
					String s = content.substring(first, last);
					StringBuilder msg = new StringBuilder(content.substring(0, first));
					msg.append(String.format("<font color=\"#b32919\">%s</font>", s));
					msg.append(content.substring(last));
					// Newlines become <br> because Html.fromHtml treats raw newlines as ordinary
					// whitespace.
					tvMsg.setText(Html.fromHtml(msg.toString().replaceAll("\n", "<br>")));
				} else {
					tvMsg.setText(Html.fromHtml(content.replaceAll("\n", "<br>")));
				}

				btnOk.setVisibility(View.VISIBLE);
				btnOk.setText(R.string.comm_know);
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDismiss();
					}
				});

				// Reset for every notice so a "go look" button set up for an earlier notice does
				// not carry over.
				btnCancel.setVisibility(View.GONE);
				if (action != null) {
					try {
						// The notice action is a simple class name inside com.elnetec.activity. An
						// unknown name only logs, and no "go look" button is set up for this
						// notice.
						final Class<?> activityClass = Class.forName("com.elnetec.activity." + action);

						btnCancel.setVisibility(View.VISIBLE);
						btnCancel.setText("去看看");
						btnCancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								gotoActivity(activityClass);
								onDismiss();
							}
						});
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The exit animation and the delayed enter animation run independently. setFillAfter keeps the
	 * dialog in its exited state until the enter animation, started 600 ms after the exit began,
	 * brings it back with the next notice's content.
	 */
	public void onDismiss() {
		Animation anima = AnimationUtils.loadAnimation(this, R.anim.translucent_exit);
		anima.setFillAfter(true);
		anima.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showNextNotice();
			}
		});
		dialog.startAnimation(anima);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation animae = AnimationUtils.loadAnimation(DialogAct.this, R.anim.translucent_enter);
				animae.setFillAfter(true);
				dialog.startAnimation(animae);
			}
		}, 600);

	}

	/**
	 * OK opens SigninActivity and closes this dialog; Cancel only closes it.
	 */
	protected void showSignin(Intent intent) {
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");

		tvTitle.setText(title);
		tvMsg.setText(content);

		btnOk.setVisibility(View.VISIBLE);
		btnOk.setText(R.string.comm_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoActivity(SigninActivity.class);
				finish();
			}
		});
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setText(R.string.comm_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key is reported as unhandled and onCreateOptionsMenu returns false, so no
		// options menu appears; other keys go to the base class.
		return keyCode == KeyEvent.KEYCODE_MENU ? false : super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public int getActivityTitleId() {
		return R.string.title_dialog_act;
	}

}
