/*
 * Paged history list: each queryAction runs one background request for the current pageNo and, on
 * success, appends the returned records to array, the single list the adapter reads. Before
 * storing, updateUI splits each record's timeRange into yday, dday and time, and sets isgone so
 * only the first row of each yday group shows a header. A footer row after the data loads the next
 * page when tapped and is hidden once the server reports no further page. A failed request yields
 * a reason string instead of a JSONArray, which updateUI shows in a dialog.
 */
package com.elnetec.activity;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnRecordActivity extends BaseActivity{

	private ListView lv;
	private View fv;
	private JSONArray array;
	private RecordAdapter adapter;
	
	/**
	 * yday of the last record processed; kept across pages so a group that continues onto the next
	 * page gets no second header.
	 */
	private String curDay = "";
	private boolean haveNext;
	/**
	 * Starts at 1 and advances only after a successful response, so a failed page is requested
	 * again on the next tap.
	 */
	private int pageNo = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_charts_return);
		init();
	}
	
	private void init() {
		setCustomTitle(this.getActivityTitleId(), true);
		findViewById(R.id.tvcharts).setVisibility(View.GONE);
		findViewById(R.id.lincharts).setVisibility(View.GONE);

		lv = (ListView) findViewById(R.id.lvcharts);
		View v = LayoutInflater.from(this).inflate(R.layout.layout_showmore, null);
		lv.addFooterView(v);
		lv.setOnItemClickListener(listener);
		adapter = new RecordAdapter();
		lv.setAdapter(adapter);
		// Footer parts are found later through the window's root view, which contains the footer
		// added above.
		fv = lv.getRootView();
		queryAction();
	}
	
	private void queryAction() {
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				ContentValues values = new ContentValues();
				values.put("pageNo", pageNo);
				// Returns the record list on result 0; otherwise returns whatever reason text
				// Tools.getJsonReason gave, which may be null, and parse errors fall back to that
				// reason too.
				JSONObject json = NetTools.getInstance().requestAction("search_rebund_rec", values);
				String reason = null;
				try {
					reason = Tools.getJsonReason(json);
					if(json != null) {
						int result = json.getInt("result");
						if(result == 0) {
							pageNo++;
							// Only the exact value "y" marks a further page; anything else hides
							// the footer after this page.
							haveNext = "y".equals(json.getString("ifHaveNextPage"));
							return json.getJSONArray("list");
						}
					}
				} catch (Exception e) {
				}
				return reason;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog("", "正在查询...", true, true);
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgressDialog();
				// A null result leaves the screen unchanged, including the footer's progress
				// state.
				if(result != null) {
					updateUI(result);
				}
			}
		}.execute();
	}
	
	private void updateUI(Object result) {
		try {
			// The first page becomes array itself; later pages are appended record by record, so
			// array grows by each page's length.
			if(array == null) {
				array = (JSONArray) result;
				int size = array.length();
				for(int i = 0; i < size; i++) {
					JSONObject jn = array.getJSONObject(i);
					String date = jn.getString("timeRange");
					// Fixed offsets: characters 0 to 6 become yday, 8 and 9 dday, and 11 onward
					// time; a 16-character value gives 7, 2 and 5 characters. A shorter value
					// throws, and the generic handler below catches it and skips the rest of that
					// page.
					String yday = date.substring(0, 7);
					String dday = date.substring(8, 10);
					String time = date.substring(11);
					jn.put("yday", yday);
					jn.put("dday", dday);
					jn.put("time", time);
					// Example: three records with yday A, A, B get isgone false, true, false, so
					// headers appear on rows 0 and 2.
					jn.put("isgone", yday.equals(curDay));
					curDay = yday;
				}
			} else {
				JSONArray carray = (JSONArray) result;
				int size = carray.length();
				for(int i = 0; i < size; i++) {
					JSONObject jn = carray.getJSONObject(i);
					String date = jn.getString("timeRange");
					String yday = date.substring(0, 7);
					String dday = date.substring(8, 10);
					String time = date.substring(11);
					jn.put("yday", yday);
					jn.put("dday", dday);
					jn.put("time", time);
					
					jn.put("isgone", yday.equals(curDay));
					curDay = yday;
					array.put(jn);
				}
			}
			if(array.length() > 0) {
				findViewById(R.id.lincharts).setVisibility(View.VISIBLE);
				findViewById(R.id.tvcharts).setVisibility(View.GONE);
				if(haveNext) {
					fv.findViewById(R.id.linshowmore).setVisibility(View.VISIBLE);
					fv.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
				} else {
					fv.findViewById(R.id.linshowmore).setVisibility(View.GONE);
					fv.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			} else {
				findViewById(R.id.lincharts).setVisibility(View.GONE);
				findViewById(R.id.tvcharts).setVisibility(View.VISIBLE);
			}
		} catch(ClassCastException e) {
			// A reason string fails the JSONArray cast, so the footer returns to its tappable
			// state and the reason is shown; if this happens on the first page, array stays null.
			fv.findViewById(R.id.linshowmore).setVisibility(View.VISIBLE);
			fv.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
			showDialog((String)result);
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The footer follows every data row, so its position equals array.length(); with 20
			// rows the footer is position 20.
			if(position == array.length()) {
				view.findViewById(R.id.linshowmore).setVisibility(View.GONE);
				view.findViewById(R.id.linshowmoreprog).setVisibility(View.VISIBLE);
				queryAction();
			}
		}
	};
	
	@Override
	public int getActivityTitleId() {
		return R.string.return_record;
	}
	
	View.OnClickListener callServerclikcLis = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Tools.callServer(ReturnRecordActivity.this);
		}
	};
	
	class RecordAdapter extends BaseAdapter {
		
		

		@Override
		public int getCount() {
			// Reports no rows until the first page has been stored.
			return (array == null) ? 0 : array.length();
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
			// Each row view is inflated once and its views cached in a HolderView tag for reuse;
			// every row's button shares callServerclikcLis.
			HolderView hv = null;
			if(convertView == null) {
				convertView = LayoutInflater.from(ReturnRecordActivity.this).inflate(R.layout.list_item_return_record, null);
				hv = new HolderView();
				hv.headtext = (TextView) convertView.findViewById(R.id.head_text);
				hv.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
				hv.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				hv.tvType = (TextView) convertView.findViewById(R.id.tvType);
				hv.tvMeal = (TextView) convertView.findViewById(R.id.tvMeal);
				hv.tvMealname = (TextView) convertView.findViewById(R.id.tvMealname);
				hv.tvState = (TextView) convertView.findViewById(R.id.tvState);
				hv.call_server = (Button) convertView.findViewById(R.id.call_server);
				hv.call_server.setOnClickListener(callServerclikcLis);
				convertView.setTag(hv);
			} else {
				hv = (HolderView) convertView.getTag();
			}
			try {
				JSONObject json = array.getJSONObject(position);
				
				boolean isgone = json.getBoolean("isgone");
				String yday = json.getString("yday");
				String dday = json.getString("dday");
				String time = json.getString("time");
				String type = json.getString("type");
				String state = json.getString("timeCount");
				String meal = json.getString("toPkg");
				// A header showing yday appears only on rows where isgone is false, i.e. the first
				// row of a group.
				if(isgone) {
					hv.headtext.setVisibility(View.GONE);
				} else {
					hv.headtext.setVisibility(View.VISIBLE);
					hv.headtext.setText(yday);
				}
				hv.tvDay.setText(dday + "日");
				hv.tvTime.setText(time);
				hv.tvType.setText(type);
				hv.tvMeal.setText(meal);
				hv.tvMealname.setText("");
				hv.tvState.setText(state + "分钟");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Even positions are white and odd positions 0xFFF7F5F1, giving alternating row
			// shading.
			convertView.setBackgroundColor((position % 2 == 0) ? Color.WHITE : 0xFFF7F5F1);
			return convertView;
		}
		
		class HolderView {
			TextView headtext;
			TextView tvDay;
			TextView tvTime;
			TextView tvType;
			TextView tvMeal;
			TextView tvMealname;
			TextView tvState;
			Button call_server;
		}
		
	}

}
