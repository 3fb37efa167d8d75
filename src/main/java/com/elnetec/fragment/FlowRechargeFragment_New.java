/*
 * Builds the shop rows from the "getShopGoods" answer and tags each row with its JSON item. A row
 * tap stores that item in chosen and opens the confirm panel. The buy button posts the item's id,
 * and a successful purchase refreshes the balance and reloads the rows. The static field current
 * lets the static onKeyDown reach the instance whose view is alive.
 */
package com.elnetec.fragment;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.activity.BaseActivity;
import com.elnetec.utils.Tools;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shop page of the recharge tab: goods bought with call credit (server actions
 * "getShopGoods", "shopBuy"). A tap opens the item's confirm panel; BACK closes an open panel
 * (static onKeyDown, asked by the host while this page is shown).
 */
public class FlowRechargeFragment_New extends BaseFragment implements View.OnClickListener {

	/** The page now on screen, for the static onKeyDown. */
	private static FlowRechargeFragment_New current;

	private View viewMain;
	private LinearLayout goodsLayout;
	private View confirmPanel;
	private JSONObject chosen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewMain = inflater.inflate(R.layout.layout_tab_shop, container, false);
		goodsLayout = (LinearLayout) viewMain.findViewById(R.id.ll_shop_list);
		confirmPanel = viewMain.findViewById(R.id.llyt_shop_confirm);
		viewMain.findViewById(R.id.btn_shop_buy).setOnClickListener(this);
		viewMain.findViewById(R.id.btn_shop_cancel).setOnClickListener(this);
		// The page registers before the view is returned, so onKeyDown can reach it as soon as it
		// is shown.
		current = this;
		queryGoods();
		return viewMain;
	}

	@Override
	public void onDestroyView() {
		// The static is cleared only if it still points here, so a newer page that has already
		// registered stays hooked.
		if (current == this) {
			current = null;
		}
		super.onDestroyView();
	}

	/** BACK while the confirm panel is open closes it and is consumed. */
	public static boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each null check lets the host call this at any time, even with no page or panel, and get
		// false back.
		if (keyCode == KeyEvent.KEYCODE_BACK && current != null && current.confirmPanel != null
				&& current.confirmPanel.getVisibility() == View.VISIBLE) {
			current.confirmPanel.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private void queryGoods() {
		new AsyncHttp(this, new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				return NetTools.getInstance().requestAction("getShopGoods");
			}

			@Override
			public void onPostExecute(Object result) {
				JSONObject json = (JSONObject) result;
				// A null answer, or one without "list", leaves the rows empty after the clear
				// below.
				JSONArray list = json == null ? null : json.optJSONArray("list");
				// Clearing first keeps the reload after a purchase from adding the goods a second
				// time.
				goodsLayout.removeAllViews();
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject item = list.optJSONObject(i);
					View v = LayoutInflater.from(getActivity()).inflate(R.layout.include_charge_item, goodsLayout, false);
					((TextView) v.findViewById(R.id.tv_name)).setText(item.optString("name"));
					((TextView) v.findViewById(R.id.tv_gift)).setText(getString(R.string.shop_stock, item.optInt("stock")));
					((TextView) v.findViewById(R.id.tv_money)).setText(item.optString("price"));
					// onClick's default branch reads this tag back as the chosen item.
					v.setTag(item);
					v.setOnClickListener(FlowRechargeFragment_New.this);
					goodsLayout.addView(v);
				}
			}
		}).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_shop_cancel:
			confirmPanel.setVisibility(View.GONE);
			break;
		case R.id.btn_shop_buy:
			confirmPanel.setVisibility(View.GONE);
			buy(chosen);
			break;
		default:
			// Every clicked view other than the two panel buttons is a goods row, so its tag is
			// taken as the JSON item.
			chosen = (JSONObject) v.getTag();
			((TextView) viewMain.findViewById(R.id.tv_shop_confirm)).setText(getString(R.string.shop_confirm,
					chosen.optString("name"), chosen.optString("price")));
			confirmPanel.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void buy(final JSONObject item) {
		final BaseActivity host = getBaseActivity();
		// Returns without a dialog when the fragment has no host or no row has been tapped yet.
		if (host == null || item == null) {
			return;
		}
		host.showProgressDialog("", getString(R.string.progress_msg_waitting), true, false);
		new AsyncHttp(this, new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				ContentValues values = new ContentValues();
				values.put("goodsId", item.optInt("id"));
				return NetTools.getInstance().requestAction("shopBuy", values);
			}

			@Override
			public void onPostExecute(Object result) {
				host.dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				// Only result 0 counts as success, and a missing field reads as -1. On success the
				// balance is refreshed and the goods are reloaded, so the stock numbers change.
				if (json != null && json.optInt("result", -1) == 0) {
					host.getApp().updateBalance();
					queryGoods();
				}
				// The toast shows on success and on failure alike, and Tools.getJsonReason also
				// receives a null answer.
				host.showToast(Tools.getJsonReason(json));
			}
		}).execute();
	}
}
