/*
 * Shows a paged list of gift records fetched from the server. init builds the list with a
 * show-more footer and starts the first query. queryAction sends the current pageNo on a
 * background task, advances pageNo and haveNext on success, and hands either the record array or
 * an error message to updateUI on the UI thread. updateUI appends each page to the shared array,
 * switches between the list and the empty text, and sets the footer state, while RecordAdapter
 * draws rows straight from that array.
 */
package com.elnetec.activity;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiveRecordAct extends BaseActivity {

	private ListView lv;

	private RecordAdapter adapter;

	/**
	 * All records loaded so far; null until the first successful page, then grown in place by
	 * updateUI.
	 */
	private JSONArray array;

	/**
	 * Next page to request; it advances only when the server reports result 0, so a failed page is
	 * asked for again on the next query.
	 */
	private int pageNo = 1;

	/**
	 * Written by the background task and read in updateUI to decide whether the footer offers more
	 * records.
	 */
	private boolean haveNext;

	private View fv;
	
	private static final String THIS_FILE = "GiveRecordAct";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_charts_give);
		init();
	}

	private void init() {
		setCustomTitle(getActivityTitleId(), true);
		findViewById(R.id.tvcharts).setVisibility(View.GONE);
		findViewById(R.id.lincharts).setVisibility(View.GONE);
		lv = (ListView) findViewById(R.id.lvcharts);
		View v = LayoutInflater.from(this).inflate(R.layout.layout_showmore,
				null);
		lv.addFooterView(v);
		lv.setOnItemClickListener(listener);
		adapter = new RecordAdapter();
		lv.setAdapter(adapter);
		// The root view is kept so updateUI can reach the footer's show-more and progress views by
		// id.
		fv=lv.getRootView();
		queryAction();
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer sits after the last record, so its position equals the record count: with
			// 10 records the rows are 0 to 9 and the footer is 10.
			if (position == array.length()) {
				view.findViewById(R.id.linshowmore).setVisibility(View.GONE);
				view.findViewById(R.id.linshowmoreprog).setVisibility(
						View.VISIBLE);
				queryAction();
			}
		}
	};

	private void queryAction() {
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				Object result = "";
				ContentValues values = new ContentValues();
				values.put("pageNo", pageNo);
				JSONObject json = NetTools.getInstance().requestAction(
						"search_gift_rec", values);
				try {
					// The reason text is the default result, so a non-zero result code reaches
					// updateUI as a string rather than an array.
					result = Tools.getJsonReason(json);
					if (json != null) {
						if (json.getInt("result") == 0) {
							pageNo++;
							haveNext = "y".equals(json.getString("ifHaveNextPage"));
							result = json.getJSONArray("list");
						}
					}
				} catch (Exception e) {
					Log.e( THIS_FILE, "ExceptionrecomRecord=" + e.getMessage());
					// Any parse failure also yields a string, which updateUI later shows as a
					// dialog.
					result = "系统繁忙(886), 请稍后再试!";
				}
				return result;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog("", "正在查询...", true, true);
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgressDialog();
				if (result != null) {
					updateUI(result);
				}
			}
		}.execute();
	}

	/**
	 * 更新界面
	 */
	private void updateUI(Object result) {
		try {
			// A string result fails the cast here and falls through to the ClassCastException
			// branch.
			if (array == null)
				array = (JSONArray) result;
			else {
				JSONArray carray = (JSONArray) result;
				int size = carray.length();
				for (int i = 0; i < size; i++) {
					array.put(carray.getJSONObject(i));
				}
			}
			if (array.length() > 0) {
				findViewById(R.id.lincharts).setVisibility(View.VISIBLE);
				findViewById(R.id.tvcharts).setVisibility(View.GONE);
				if (haveNext) {
					fv.findViewById(R.id.linshowmore).setVisibility(
							View.VISIBLE);					
					fv.findViewById(R.id.linshowmoreprog).setVisibility(
							View.GONE);
				} else {
					fv.findViewById(R.id.linshowmore).setVisibility(
							View.GONE);
					fv.findViewById(R.id.linshowmoreprog).setVisibility(
							View.GONE);
				}
				adapter.notifyDataSetChanged();
			} else {
				findViewById(R.id.lincharts).setVisibility(View.GONE);
				findViewById(R.id.tvcharts).setVisibility(View.VISIBLE);
			}
		} catch (ClassCastException e) {
			// Restores the show-more button so the same page can be requested again after the
			// error dialog.
			fv.findViewById(R.id.linshowmore).setVisibility(View.VISIBLE);
			fv.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
			showDialog((String) result);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getActivityTitleId() {
		return R.string.gift_record;
	}

	class RecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The footer is not counted, so any position past the records belongs to it.
			return array == null ? 0 : array.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView hv = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(GiveRecordAct.this).inflate(
						R.layout.list_item_give_record, null);
				hv = new HolderView();
				hv.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
				hv.tvType = (TextView) convertView.findViewById(R.id.tvType);
				hv.tvTotal = (TextView) convertView.findViewById(R.id.tvTotal);
				convertView.setTag(hv);
			} else
				hv = (HolderView) convertView.getTag();
			try {
				JSONObject json = array.getJSONObject(position);
				hv.tvDate.setText(json.getString("giveTime"));
				hv.tvType.setText(json.getString("type"));
				hv.tvTotal.setText(json.getString("timeCount") + "分钟");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Even rows are white and odd rows get a fixed color; recycled views are recolored on
			// every call so a reused row never keeps the wrong shade.
			convertView.setBackgroundColor(position % 2 == 0 ? Color.WHITE
					: 0xfff7f5f1);
			return convertView;
		}

		class HolderView {
			TextView tvDate, tvType, tvTotal;
		}
	}
}
