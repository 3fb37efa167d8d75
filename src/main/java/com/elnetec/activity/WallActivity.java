package com.elnetec.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The offer wall ("超级赚话费"): tasks from the server (action "getWallList": list of {name,
 * award, url}); a tap opens the task's page. The award arrives later as the
 * "com.wjt.adskd.award" broadcast (see EarnActivity).
 */
public class WallActivity extends BaseActivity {
	private LinearLayout content;
	private View noneTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_wall);
		setCustomTitle(getActivityTitleId(), true);
		content = (LinearLayout) findViewById(R.id.llyt_wall);
		noneTips = findViewById(R.id.none_tips);
		load();
	}

	private void load() {
		showProgressDialog("", getString(R.string.progress_msg_waitting), true, true);
		new AsyncHttp(this, new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				return NetTools.getInstance().requestAction("getWallList");
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				JSONArray list = json == null || json.optInt("result", -1) != 0 ? null : json.optJSONArray("list");
				content.removeAllViews();
				for (int i = 0; list != null && i < list.length(); i++) {
					final JSONObject item = list.optJSONObject(i);
					View v = LayoutInflater.from(WallActivity.this).inflate(R.layout.list_item_wall, content, false);
					((TextView) v.findViewById(R.id.tv_wall_name)).setText(item.optString("name"));
					((TextView) v.findViewById(R.id.tv_wall_award)).setText(item.optString("award"));
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Tools.browseWeb(WallActivity.this, item.optString("url"));
						}
					});
					content.addView(v);
				}
				noneTips.setVisibility(content.getChildCount() == 0 ? View.VISIBLE : View.GONE);
			}
		}).execute();
	}

	@Override
	public int getActivityTitleId() {
		return R.string.wall_title;
	}
}
