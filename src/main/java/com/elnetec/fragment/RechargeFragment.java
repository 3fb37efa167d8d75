/*
 * Shows the list of recharge goods and opens the payment-method screen for the chosen item. On
 * creation it renders the goods JSON cached for this account, or the bundled raw charge file when
 * nothing is cached yet. Then it asks the server for goods, sending the last saved showSeq. A
 * response with a non-empty list is cached together with its showSeq and rendered again. The first
 * goods item fills the highlighted top card and the rest become rows. Each view keeps its item's
 * JSON as a tag, and a click passes that JSON on.
 */
package com.elnetec.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.activity.RechargeWayActivity;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;
import com.wjt.lib.objects.PayGoods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeFragment extends BaseFragment implements View.OnClickListener{
	private final static String THIS_FILE = "RechargeActivity";
	/**
	 * Preference key holding the last goods response as a JSON string.
	 */
	private final static String PREFS_CHARGE = "chargeJson";
	/**
	 * Preference key holding the showSeq from the last cached response; 0 is sent when none is
	 * saved.
	 */
	private final static String PREFS_SHOWSEQ = "showSeq";
	private List<PayGoods> list;
	private LinearLayout chargeLinearLayout;

	private Handler mHandler;
	private View viewMain;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		viewMain = inflater.inflate(R.layout.layout_tab_recharge, null);
		init();

		// recharge json
		try {
			// 如果第一次开始，使用本地
			String jsonString = getChargePreferences().getString(PREFS_CHARGE, null);
			// The string is null only when no server response has been cached for this account
			// yet.
			if(jsonString == null){//第一次
				jsonString = getBaseActivity().openRawText(R.raw.charge);
			}

			JSONObject json = new JSONObject(jsonString);
			initData(json);
		} catch (Exception e) {
			Log.e(THIS_FILE, "get jsonString exception:\t"+e.getMessage());
		}
		queryGoods();

				// 开启广告
		
		getAdsActivity().initAdsView();
		// mHandler处理定时事件
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					getAdsActivity().initAdsView(2);
					break;
				default:
					break;
				}
			}
		};
		mHandler.sendEmptyMessageDelayed(0, 2000);
	
		return viewMain;
		
	}
	private void init() {		
		chargeLinearLayout = (LinearLayout)viewMain.findViewById(R.id.ll_charge_list);
		chargeLinearLayout.removeAllViews();		
	}
	public SharedPreferences getChargePreferences() {
       
    	// The file name includes the account's kcid, so each account keeps its own cached goods
    	// and showSeq.
    	return getActivity().getSharedPreferences("cn.tallk.charge." + UserData.getInstance().kcid,Context.MODE_PRIVATE);       		
    }		
	/**
	 * Reads json.goodsList[0].list into two parallel lists, so index i of list and of jsonList is
	 * the same item. title, gift, detail and tag become null when missing or JSON null, but price
	 * and type are required. A missing one throws, which stops parsing and keeps only the items
	 * read before it.
	 */
	private void initData(JSONObject json) {
		list = new ArrayList<PayGoods>();
		List<JSONObject> jsonList = new ArrayList<JSONObject>();
		try {
			Log.i(THIS_FILE, "init data:"+json.toString());
			JSONArray array = json.getJSONArray("goodsList").getJSONObject(0).getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				PayGoods goods = new PayGoods();
				JSONObject item = array.getJSONObject(i);
				Log.i(THIS_FILE, "goods:"+item);
				goods.title = item.isNull("title") ? null : item.getString("title");
				goods.gift = item.isNull("gift") ? null : item.getString("gift");
				goods.money = item.getInt("price");
				goods.detail = item.isNull("detail") ? null : item.getString("detail");
				goods.type = item.getInt("type");
				goods.tag = item.isNull("tag") ? null : item.getString("tag");
				list.add(goods);
				jsonList.add(item);

			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "initData exception:"+e.getMessage());
		}
		//填值
		if(list.size() > 0){
			PayGoods goods = list.get(0);

			View view = viewMain.findViewById(R.id.rlyt_hotmeal);
			((TextView)view.findViewById(R.id.tv_money)).setText(goods.money+"");
			((TextView)view.findViewById(R.id.tv_name)).setText(goods.title);
			((TextView)view.findViewById(R.id.tv_gift)).setText(goods.detail);
			((ImageView)view.findViewById(R.id.iv_type)).setImageResource(getDrawableResId(goods));
			view.setTag(jsonList.get(0));
			view.setOnClickListener(this);

		}
		else {
			return;
		}
		// The rows are cleared on every render because initData runs twice: once for the cache,
		// then again for the server response.
		chargeLinearLayout.removeAllViews();
		for (int i = 1; i < list.size(); i++) {
			PayGoods goods = list.get(i);
			View view = LinearLayout.inflate(getActivity(), R.layout.include_charge_item,null);

			TextView nameTextView = (TextView)view.findViewById(R.id.tv_name);
			TextView giftTextView = (TextView)view.findViewById(R.id.tv_gift);
			nameTextView.setText(goods.title);
			// Goods with a non-empty tag get the yellow text colour; untagged goods get the black
			// one.
			nameTextView.setTextColor(getResources().getColorStateList(TextUtils.isEmpty(goods.tag) ? R.drawable.color_black2white : R.drawable.color_yellow2white));
			giftTextView.setText(goods.detail);
			giftTextView.setVisibility(TextUtils.isEmpty(goods.detail) ? View.GONE : View.VISIBLE);
			((TextView)view.findViewById(R.id.tv_money)).setText(goods.money+"");
			((ImageView)view.findViewById(R.id.iv_type)).setImageResource(getDrawableResId(goods));
			view.setTag(jsonList.get(i));
			view.setOnClickListener(this);
			chargeLinearLayout.addView(view);

			// Example with 4 goods: row i=1 gets the top background, i=2 gray2_mid, and i=3 (the
			// last) gray1_bottom with its divider hidden. With 2 goods, row 1 is both first and
			// last; the first-row check wins, so it keeps the top background and its divider.
			if(i == 1){
				view.setBackgroundResource(R.drawable.sl_bg_gray_top);
			}
			else if(i == list.size()-1){
				view.setBackgroundResource(i%2 == 0 ? R.drawable.sl_bg_gray2_bottom : R.drawable.sl_bg_gray1_bottom);
				view.findViewById(R.id.iv_line).setVisibility(View.GONE);
			}
			else {
				view.setBackgroundResource(i%2 == 0 ? R.drawable.sl_bg_gray2_mid : R.drawable.sl_bg_gray1_mid);
			}
		}
	}

	private int getDrawableResId(PayGoods goods) {
		// A "hot" tag in any letter case gives sl_hot, an exact match of the other tag text gives
		// sl_tehui, and anything else gives 0, so no icon is set.
		return "hot".equalsIgnoreCase(goods.tag) ? R.drawable.sl_hot:"特惠".equals(goods.tag) ? R.drawable.sl_tehui : 0;
	}

	@Override
	public void onClick(View view) {
		// The tag is the item's JSONObject set in initData, so the next activity gets the same
		// fields that were parsed here, as a string.
		JSONObject json = (JSONObject)view.getTag();
		Intent i = new Intent(getActivity(),RechargeWayActivity.class);
		i.putExtra("json", json.toString());
		getBaseActivity().gotoActivity(i);
	}

	private void queryGoods() {
		AsyncHttp.Handler handler = new AsyncHttp.Handler(){
			@Override
			public Object doInBackground() {
				// doInBackground runs off the main thread. It sends the saved showSeq (0 the first
				// time) and the user's phone with the "getGoods" action.
				int showSeq = getChargePreferences().getInt(PREFS_SHOWSEQ, 0);
				
				ContentValues attr = new ContentValues();
				attr.put("showSeq", showSeq);
				attr.put("phone", UserData.getInstance().phone);
				return NetTools.getInstance().requestAction("getGoods", attr);
			}
			@Override
			public void onPostExecute(Object result) {
				// A null result or a missing field throws inside the try, so the error is only
				// logged and the cached data stays.
				JSONObject json = (JSONObject)result;
				try {
					int showSeq = json.getInt("showSeq");
					JSONArray array = json.getJSONArray("goodsList").getJSONObject(0).getJSONArray("list");
					// Only a non-empty list replaces the cache; an empty response keeps the
					// current list. The JSON and the showSeq are saved in two separate commits.
					if(array.length() > 0){
						getChargePreferences().edit().putString(PREFS_CHARGE, json.toString()).commit();
						getChargePreferences().edit().putInt(PREFS_SHOWSEQ, showSeq).commit();
						initData(json);
					}
				} catch (Exception e) {
					Log.e(THIS_FILE, "queryGoods exception:"+e.getMessage());
				}
			}
		};
		new AsyncHttp(this, handler).execute();
	}

}
