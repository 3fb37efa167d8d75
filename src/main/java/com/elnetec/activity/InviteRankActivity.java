/*
 * Shows the invite ranking: the current user's rank, count and amount above a list of ranked
 * users. init first renders any reply cached under "invite.rank" in user preferences and then
 * refreshes quietly. With no cache, it queries with a progress dialog. queryAction calls "getTop"
 * off the main thread. A result of 0 is cached as the new "invite.rank" text and rendered through
 * updateInfo, which rebuilds list for RankAdapter.
 */
package com.elnetec.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.wjt.lib.NetTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteRankActivity extends AdsActivity {

	private static final String THIS_FILE = "InviteRankActivity";
	private TextView myRankTextView;
	private TextView myCountTextView;
	private TextView myAmountTextView;
	List<RankData> list;
	RankAdapter adapter;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_invite_rank);
		init();
		initAdsView();
	}

	/**
	 * 初始化
	 */
	private void init() {
		setCustomTitle(getActivityTitleId(), true);
		findViewById(R.id.btn_invite_more).setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				finish();
			
		}});
		myRankTextView = (TextView) findViewById(R.id.tv_myrank);
		myCountTextView = (TextView) findViewById(R.id.tv_mycount);
		myAmountTextView = (TextView) findViewById(R.id.tv_myamount);

		list = new ArrayList<RankData>();
		listView = (ListView) findViewById(R.id.lvcharts);
		adapter = new RankAdapter();
		listView.setAdapter(adapter);
		try {
			// If parsing or updateInfo throws for the cached text, the catch logs it and no query
			// is started.
			String txt = getUserPreferences().getString("invite.rank", null);
			if (txt != null) {
				JSONObject jo = new JSONObject(txt);
				updateInfo(jo);
				// 再次获取一遍
				queryAction(this, false);
				return;
			}
			queryAction(this, true);
		} catch (Exception e) {
			Log.e(THIS_FILE, "init error:" + e.toString());
		}

	}

	/**
	 * "currentUser" is optional, but "ranklist" is required, so if it is missing the exception
	 * goes to the caller. list is cleared first, so each reply replaces the rows and does not add
	 * to them.
	 */
	private void updateInfo(JSONObject jo) throws Exception {
		if (!jo.isNull("currentUser")) {
			JSONObject my = jo.getJSONObject("currentUser");
			RankData rd = new RankData(my);
			myRankTextView.setText(rd.rank);
			myCountTextView.setText(rd.count);
			myAmountTextView.setText(rd.amount);
		}
		list.clear();
		JSONArray ja = jo.getJSONArray("ranklist");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject _jo = ja.getJSONObject(i);
			RankData rd = new RankData(_jo);
			list.add(rd);
			Log.i(THIS_FILE, i + ": " + _jo.toString());
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 查询排名
	 * 
	 * @param showHUD 是否显示进度框
	 */
	private void queryAction(final Context context, final boolean showHUD) {
		if (showHUD) {
			this.showProgressDialog("", "正在查询...", true, true);
		}
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				JSONObject rtn = NetTools.getInstance().requestAction("getTop");
				return rtn;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Called on every reply, including quiet refreshes where no dialog was opened.
				dismissProgressDialog();
				JSONObject jsonObject = (JSONObject) result;
				String resultString = null;
				try {
					if (jsonObject != null && jsonObject.getInt("result") == 0) {
						// The whole reply is cached before rendering, so the next visit to the
						// screen shows it at once.
						getUserPreferences().edit().putString("invite.rank", jsonObject.toString()).commit();
						updateInfo(jsonObject);
					} else {
						resultString = Tools.getJsonReason(jsonObject);
					}
				} catch (Exception e) {
					// A parse error leaves resultString null, so no dialog follows even when
					// showHUD is true.
					Log.e(THIS_FILE, "queryAction error:" + e.toString());
				}
				if (showHUD && resultString != null) {
					showDialog(resultString);
				}
			}
		}.execute();
	}

	@Override
	public int getActivityTitleId() {
		return R.string.invite_record;
	}

	class RankAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public RankData getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				v = LayoutInflater.from(InviteRankActivity.this).inflate(R.layout.list_item_rank, null);
				holder = new ViewHolder();
				holder.rankTextView = (TextView) v.findViewById(R.id.tv_rank);
				holder.uidTextView = (TextView) v.findViewById(R.id.tv_uid);
				holder.countTextView = (TextView) v.findViewById(R.id.tv_count);
				holder.amountTextView = (TextView) v.findViewById(R.id.tv_amount);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			RankData rd = list.get(position);
			holder.rankTextView.setText(rd.rank);
			holder.uidTextView.setText(rd.uid);
			holder.countTextView.setText(rd.count);
			holder.amountTextView.setText(rd.amount);
			// Rows that moved up are drawn in the main red, and all others in dark gray.
			holder.rankTextView.setTextColor(getResources().getColor(rd.isUp ? R.color.app_main_red : R.color.dark_gray));
			// Backgrounds alternate by position, light for even rows and darker for odd rows.
			v.setBackgroundColor(position % 2 == 0 ? 0xFFF5F5F5 : 0xFFE2E2E2);
			return v;
		}

		private class ViewHolder {
			TextView rankTextView;
			TextView uidTextView;
			TextView countTextView;
			TextView amountTextView;
		}
	}

	/**
	 * Holds one ranking entry as display-ready strings. Parsing stops at the first missing or
	 * ill-typed field, which leaves that field and the later ones null.
	 */
	private class RankData {

		String rank;
		String uid;
		String count;
		String amount;
		boolean isUp;

		RankData(JSONObject jo) {
			try {
				String upOrDown = jo.getString("upOrDown");
				// Only the exact value "up" counts as up; any other value shows the down arrow.
				// For example, rank 3 with "up" gives "3↑".
				isUp = "up".equals(upOrDown);
				rank = jo.getInt("rank") + (isUp ? "↑" : "↓");
				uid = jo.getString("uid");
				count = jo.getInt("count") + "";
				amount = jo.getInt("amount") + "";
			} catch (Exception e) {
				Log.e(THIS_FILE, "init RankData error:" + e.toString());
			}
		}
	}

}
