/*
 * Shows a ranking list fetched from the server for the luckbet feature, one row per entry. The
 * path is onCreate, then initViews, which checks the network, attaches the adapter and starts
 * queryFuhaoAction. An AsyncTask runs the "getSortList" request off the UI thread, then parses the
 * reply on the UI thread. The parsed rows go into the shared array field, which FuhaobangAdapter
 * reads on every getCount and getView call, so notifyDataSetChanged redraws the list from it.
 */
package com.elnetec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class LuckbetFuhaobangAct extends BaseActivity {

	private ListView lv_fuhaobang;
	private FuhaobangAdapter adapter;
	/**
	 * Stays null until a successful reply arrives, and getCount returns 0 while it is null, so the
	 * list starts empty.
	 */
	private JSONArray array = null;
	private ImageView iv_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_fuhaobang);
		this.setCustomTitle(getActivityTitleId(), true);// 设置标题
		initViews();

	}


	private void initViews() {
		lv_fuhaobang = (ListView) this.findViewById(R.id.lv_fuhaobang);
		iv_back = (ImageView)findViewById(R.id.iv_title_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LuckbetFuhaobangAct.this.finish();
			}
		});
		// With no network, no adapter is set and no request is made; only the dialog appears.
		if (!Tools.isNetworkAvailable()) {
			showDialog(sForR(R.string.noNet));
		} else {
			// The adapter must be attached before the request starts, so that notifyDataSetChanged
			// in onPostExecute refreshes a list that already uses it.
			adapter = new FuhaobangAdapter();
			lv_fuhaobang.setAdapter(adapter);
			queryFuhaoAction();
		}
	}
	
	
	/**
	 * 请求押注富豪榜
	 */
	private void queryFuhaoAction() {
		showProgressDialog("", "正在连接服务器", true, true);
		// Paired with commitUEvent(code) in onPostExecute, which always runs once the task
		// finishes.
		this.createUEvent("luckbet", "record");
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				return NetTools.getInstance().requestAction("getSortList");
			}

			protected void onPostExecute(Object result) {
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				System.out.println("押注富豪榜返回值：----》" + json);
				// If json is null or "result" is not 0, code stays "404", success stays false, and
				// the dialog shows the reason taken from Tools.getJsonReason.
				String code = "404";
				String reason = "";
				boolean success = false;
				try {
					reason = Tools.getJsonReason(json);
					if (json == null) {
					} else {
						if (json.getInt("result") == 0) {
							success = true;
							code = "0";
							array = json.getJSONArray("sortList");	// 排序列表

							// An empty list hides the ListView and shows the tvcharts view in its
							// place.
							if (array.length() >0) {
								findViewById(R.id.lv_fuhaobang).setVisibility(View.VISIBLE);
								findViewById(R.id.tvcharts).setVisibility(View.GONE);
								adapter.notifyDataSetChanged();
							} else {
								findViewById(R.id.lv_fuhaobang).setVisibility(View.GONE);
								findViewById(R.id.tvcharts).setVisibility(View.VISIBLE);
							}
						} 
					}
				} catch (Exception e) {
					// Any parse failure, such as a missing "sortList" key, sets code "886" and
					// replaces the reason, so that message is shown.
					code = "886";
					reason = "系统繁忙(" + code + "), 请稍后再试!";
				}
				LuckbetFuhaobangAct.this.commitUEvent(code);
				if (!success)
					showDialog(reason);
			}

		}.execute();
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish当前Activity
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		// The activity is finished on the back key, and the event is still passed to super.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public int getActivityTitleId() {
		return R.string.fuhaobang;
	}

	// 富豪榜Item Adapter
	class FuhaobangAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return array == null ? 0 : array.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the JSON row.
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView hv = null;
			// Recycled rows reuse the HolderView stored in the view's tag, so findViewById runs
			// only for newly inflated rows.
			if (convertView == null) {
				convertView = LayoutInflater.from(LuckbetFuhaobangAct.this).inflate(R.layout.list_item_fuhaobang, null);
				hv = new HolderView();
				hv.iv_pai = (ImageView) convertView.findViewById(R.id.iv_pai);
				hv.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
				hv.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
				hv.tv_fenzhong = (TextView) convertView.findViewById(R.id.tv_fenzhong);
				convertView.setTag(hv);
			} else {
				hv = (HolderView) convertView.getTag();
			}
			try {
				JSONObject json = array.getJSONObject(position);
				long uid = json.getLong("uid");//用户ID
				int fenZhongShu = json.getInt("prize");//分钟数
				int sortNum = json.getInt("sortNo");//名次
				
				// sortNo 1 to 3 each get their own drawable. Other rows use INVISIBLE rather than
				// GONE, which keeps the column width, and this also clears any image a recycled
				// view still shows.
				if (sortNum == 1) {
					hv.iv_pai.setVisibility(View.VISIBLE);
					hv.iv_pai.setImageResource(R.drawable.ic_luckbet_jinpai);
				} else if (sortNum == 2) {
					hv.iv_pai.setVisibility(View.VISIBLE);
					hv.iv_pai.setImageResource(R.drawable.ic_luckbet_yinpai);
				} else if (sortNum == 3) {
					hv.iv_pai.setVisibility(View.VISIBLE);
					hv.iv_pai.setImageResource(R.drawable.ic_luckbet_tongpai);
				} else {
					hv.iv_pai.setVisibility(View.INVISIBLE);
				}
				
				// A uid of 0 turns the row into a "..." placeholder.
				if (uid == 0) {
					hv.tv_num.setText("...");
					hv.tv_id.setText("...");
					hv.tv_fenzhong.setText("...");
				} else {
					hv.tv_num.setText(sortNum + "");
					hv.tv_id.setText(uid + "");
					hv.tv_fenzhong.setText(fenZhongShu + "分钟");
				}
				
				
				// Marks the current user's row in red by comparing kcid with the uid's decimal
				// string, so uid 12345 matches "12345". The black branch resets colors left on
				// recycled views.
				if (UserData.getInstance().kcid.equals(uid + "")) {
					hv.tv_num.setTextColor(getResources().getColor(R.color.red));
					hv.tv_id.setTextColor(getResources().getColor(R.color.red));
					hv.tv_fenzhong.setTextColor(getResources().getColor(R.color.red));
				} else {
					hv.tv_num.setTextColor(getResources().getColor(R.color.Black));
					hv.tv_id.setTextColor(getResources().getColor(R.color.Black));
					hv.tv_fenzhong.setTextColor(getResources().getColor(R.color.Black));
				}
			} catch (Exception e) {
				// After a failure, the row keeps whatever text it showed before.
				e.printStackTrace();
			}

			convertView.setBackgroundColor(getResources().getColor(R.color.layout_bg));
			return convertView;
		}

		class HolderView {
			ImageView iv_pai;
			TextView tv_num;
			TextView tv_id ;
			TextView tv_fenzhong;
		}
	}

	

}
