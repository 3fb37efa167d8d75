package com.elnetec.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.data.MessageData;
import com.elnetec.helper.MessageHelper;
import com.wjt.extralib.utils.UserData;

import java.util.List;

/**
 * The messages of one category of the message centre (extra "category"), newest first. Opening
 * the screen marks them read; a message with an action opens that screen on tap.
 */
public class MessageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_message);
		setCustomTitle(getActivityTitleId(), true);
		String category = getIntent().getStringExtra("category");
		if (category != null) {
			setCustomTitle(category);
		}
		String kcid = UserData.getInstance().kcid;
		List<MessageData> list = MessageHelper.getInstance().queryCategory(kcid, category, "center");
		MessageHelper.getInstance().markRead(kcid, category, "center");
		sendBroadcast(new android.content.Intent(ACTION_NOTICE_CENTER));

		LinearLayout content = (LinearLayout) findViewById(R.id.llyt_messages);
		for (final MessageData md : list) {
			View v = LayoutInflater.from(this).inflate(R.layout.list_item_message, content, false);
			((TextView) v.findViewById(R.id.tv_message_title)).setText(md.getTitle());
			((TextView) v.findViewById(R.id.tv_message_content)).setText(md.getContent());
			((TextView) v.findViewById(R.id.tv_message_time)).setText(md.getTimeString());
			if (!TextUtils.isEmpty(md.getAction())) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						slideActivity(MessageActivity.this, md.getAction(), -1);
					}
				});
			}
			content.addView(v);
		}
		findViewById(R.id.none_tips).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getActivityTitleId() {
		return R.string.message_title;
	}
}
