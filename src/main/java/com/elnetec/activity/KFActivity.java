/*
 * Customer-service screen with three kinds of action. The call button goes through
 * Tools.callServer. The copy button puts a fixed number string on the clipboard and shows a toast.
 * The four link text views open their own displayed text through Tools.browseWeb.
 */
package com.elnetec.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;

public class KFActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_kf_detail);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		setCustomTitle(getActivityTitleId(), true);
		findViewById(R.id.btn_call).setOnClickListener(this);
		findViewById(R.id.btn_copy).setOnClickListener(this);
		findViewById(R.id.tv_weibo_tencent).setOnClickListener(this);
		findViewById(R.id.tv_weibo_sina).setOnClickListener(this);
		findViewById(R.id.tv_weibo_tencent).setOnClickListener(this);
		findViewById(R.id.tv_wap).setOnClickListener(this);
		findViewById(R.id.tv_web).setOnClickListener(this);

		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_call:
			Tools.callServer(this);
			break;
		case R.id.btn_copy:
			showToast("已复制到您的剪切板中");
			// 设置剪切板中的内容
			ClipboardManager cb = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
			String phone = "800123456";
			cb.setText(phone);
			break;
		case R.id.tv_weibo_sina:
		case R.id.tv_weibo_tencent:
		case R.id.tv_wap:
		case R.id.tv_web:
			// The URL is the view's visible text, so changing a label in the layout also changes
			// where it leads.
			TextView tv = (TextView) v;
			String url = tv.getText().toString();
			Tools.browseWeb(this, url);
			break;
		default:
			break;
		}
	}
	@Override
	public int getActivityTitleId() {
		return R.string.service_name;
	}
}
