// Stand-in for the calling app vendor's closed SDK screen com.wjt.extralib.actvity.BaseShopActivity
// (not served here): a plain list of the goods the account server (AccountServer) sells for call
// credit. A tap buys the item, a long tap opens the detail screen, the button opens the purchase
// records.
package com.wjt.extralib.actvity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseShopActivity extends Activity {

	private ArrayAdapter<String> adapter;
	private final List<JSONObject> goods = new ArrayList<JSONObject>();

	public abstract Class<?> getShopDetailActivityClass();

	public abstract Class<?> getShopBuyRecoderActivityClass();

	protected abstract void showProgress(String msg);

	protected abstract void dismissProgress();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("话费商城");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		Button records = new Button(this);
		records.setText("购买记录");
		records.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaseShopActivity.this, getShopBuyRecoderActivityClass()));
			}
		});
		root.addView(records);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				confirmBuy(goods.get(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BaseShopActivity.this, getShopDetailActivityClass());
				intent.putExtra("goods", goods.get(position).toString());
				startActivity(intent);
				return true;
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		loadGoods();
	}

	private void loadGoods() {
		showProgress("正在加载...");
		new AsyncHttp(this, new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				return NetTools.getInstance().requestAction("getShopGoods");
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgress();
				JSONObject json = (JSONObject) result;
				goods.clear();
				adapter.clear();
				if (json == null || json.optInt("result", -1) != 0) {
					Toast.makeText(BaseShopActivity.this, reason(json), Toast.LENGTH_SHORT).show();
					return;
				}
				JSONArray list = json.optJSONArray("list");
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject item = list.optJSONObject(i);
					goods.add(item);
					adapter.add(item.optString("name") + "    " + item.optString("price") + "元    剩余"
							+ item.optInt("stock"));
				}
			}
		}).execute();
	}

	private void confirmBuy(final JSONObject item) {
		new AlertDialog.Builder(this).setMessage("购买" + item.optString("name") + "（" + item.optString("price") + "元）？")
				.setNegativeButton("取消", null)
				.setPositiveButton("购买", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						buy(item);
					}
				}).show();
	}

	private void buy(final JSONObject item) {
		showProgress("正在购买...");
		new AsyncHttp(this, new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				ContentValues cv = new ContentValues();
				cv.put("goodsId", item.optInt("id"));
				return NetTools.getInstance().requestAction("shopBuy", cv);
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgress();
				Toast.makeText(BaseShopActivity.this, reason((JSONObject) result), Toast.LENGTH_SHORT).show();
				loadGoods();
			}
		}).execute();
	}

	static String reason(JSONObject json) {
		String r = json == null ? null : json.optString("reason", null);
		return r == null || r.length() == 0 ? (json == null ? "网络请求失败，请重试" : "操作成功") : r;
	}
}
