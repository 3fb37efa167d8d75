/*
 * Runs the share screen, where the user edits a promotional message and posts it to QQ, QZone,
 * Sina Weibo or Tencent Weibo. init fills the editor with cached text for the requested share
 * type, or a default built from the user's kcid, then asks the server for fresher text, which
 * replaces the editor contents when it arrives. A platform tap shows a progress dialog and hands
 * the URL and text to ShareUtils.share. On completion, mShareListener reports the platform name to
 * the server through Share.commitUserShareStatus and shows the reply. Error, cancel, the status
 * commit finishing, or onResume each close the progress dialog.
 */
package com.elnetec.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.elnetec.R;
import com.wjt.extralib.core.Share;
import com.wjt.extralib.data.ShareContent;
import com.wjt.extralib.data.ShareStatus;
import com.wjt.extralib.utils.UserData;
import com.wjt.share.ShareUtils;

import java.util.HashMap;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

	public static final int SHARE_TYPE_SHARE = 1;// 分享
	public static final int SHARE_TYPE_DRAW = 2;// 抽奖
	public static final int SHARE_TYPE_PRIZE = 3;// 中奖

	/**
	 * Intent extra keys read in init: a missing share type falls back to SHARE_TYPE_SHARE, and a
	 * missing draw position falls back to -100.
	 */
	public static final String KEY_SHARE_TYPE = "ShareType";
	public static final String KEY_DRAW_POSITION = "DrawPosition";

	// 1：分享，2：抽奖，3：中奖分享
	private final String DEFAULT_MSG = "多聊打长途低至5分钱/分钟，注册就送10分钟。http://wap.share-app.example/a%s";
	/**
	 * Used only for the remaining-character counter; nothing here stops the user typing past it.
	 */
	private final int MSG_MAX_LENGTH = 140;

	private TextView tv_leave_fonts, tv_award_info;
	private EditText et_content;
	private String mShareUrl;

	private TextWatcher mContentWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Shows how many characters are left, going negative past the limit: 150 characters
			// shows -10.
			tv_leave_fonts.setText(String.valueOf(MSG_MAX_LENGTH - s.length()));
		}
	};

	/**
	 * Server reply for the share text; an empty result leaves the cached or default text in place.
	 */
	private Share.ShareListener mQueryShareContentListener = new Share.ShareListener() {

		@Override
		public void onQueryShareContentSuccess(ShareContent data) {
			String content = data.getContent();
			if (!TextUtils.isEmpty(content)) {
				setShareContent(content);
			}
			super.onQueryShareContentSuccess(data);
		}

	};

	/**
	 * Receives the outcome of ShareUtils.share; only a completed share is reported to the server.
	 */
	private PlatformActionListener mShareListener = new PlatformActionListener() {

		// Reports the platform's share status; its message is shown in a dialog, and onFinish
		// closes the progress dialog opened in onComplete.
		private Share.ShareListener mCommitShareStatusListener = new Share.ShareListener() {

			@Override
			public void onCommitShareStatusSuccess(ShareStatus data) {
				showDialog(data.getMsg());
				super.onCommitShareStatusSuccess(data);
			}

			@Override
			public void onFinish() {
				dismissProgressDialog();
				super.onFinish();
			}

		};

		@Override
		public void onError(Platform plat, int arg1, Throwable arg2) {
			// Closes the progress dialog opened in onClick before showing the retry message.
			dismissProgressDialog();
			showDialog("分享失败，请重试");
		}

		@Override
		public void onComplete(Platform plat, int arg1, HashMap<String, Object> arg2) {
			// A second progress dialog covers the status report, which runs after the platform
			// share itself has finished.
			showProgressDialog("", "分享中...", true, true);
			Share.commitUserShareStatus(plat.getName(), mCommitShareStatusListener);
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {
			dismissProgressDialog();
			showToast("分享取消");
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_share);

		// findViews must run first because init and the text watcher use et_content and the
		// counters.
		findViews();
		init();
		setListeners();
	}

	private void findViews() {
		tv_leave_fonts = (TextView) findViewById(R.id.tv_leave_fonts);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_award_info = (TextView) findViewById(R.id.tv_award_info);
	}

	private void init() {
		setCustomTitle(getActivityTitleId(), true);

		UserData userData = UserData.getInstance();

		int shareType = getIntent().getIntExtra(KEY_SHARE_TYPE, SHARE_TYPE_SHARE);
		// The draw position is sent to the server as a string, so a missing extra goes out as
		// "-100".
		int drawPosition = getIntent().getIntExtra(KEY_DRAW_POSITION, -100);

		// Cached text for this share type; null means nothing is cached, so the default message is
		// filled with the user's kcid.
		String content = Share.loadShareContent(shareType);
		if (content == null) {
			content = String.format(DEFAULT_MSG, userData.kcid);
		}

		// The watcher is attached before the first setText so the counter reflects the initial
		// text.
		et_content.addTextChangedListener(mContentWatcher);
		setShareContent(content);
		tv_award_info.setText(Html.fromHtml(getString(R.string.share_pro)));
		// Link shared alongside the text, built from the same kcid as the default message.
		mShareUrl = "http://wap.share-app.example/a" + userData.kcid;

		// Asynchronous; its listener may overwrite whatever the user has typed by then.
		Share.queryShareContent(shareType, String.valueOf(drawPosition), mQueryShareContentListener);
	}

	private void setShareContent(String content) {
		et_content.setText(content);
		// Puts the caret after the last character so typing continues the message.
		et_content.setSelection(content.length());
	}

	private void setListeners() {
		// The four platform buttons all route to onClick, which maps each id to a platform name.
		int[] ids = new int[] { R.id.v_qq, R.id.v_qzone, R.id.v_sina, R.id.v_tencent };
		for (int i : ids) {
			findViewById(i).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {

		// Stays null for any unmatched view id and is passed on to ShareUtils.share as is.
		String platform = null;

		switch (v.getId()) {

		case R.id.v_qq:
			platform = QQ.NAME;
			break;

		case R.id.v_qzone:
			platform = QZone.NAME;
			break;

		case R.id.v_sina:
			platform = SinaWeibo.NAME;
			break;

		case R.id.v_tencent:
			platform = TencentWeibo.NAME;
			break;

		default:
			break;

		}

		// Closed by mShareListener's callbacks or by onResume.
		showProgressDialog("", "分享中...", true, true);

		ShareUtils.share(this, mShareUrl, et_content.getText().toString(), platform, mShareListener);
	}

	@Override
	public int getActivityTitleId() {
		return R.string.share_title;
	}

	@Override
	protected void onResume() {
		// Clears a progress dialog left open while another screen, such as a platform client, was
		// in front.
		dismissProgressDialog();
		super.onResume();
	}

}
