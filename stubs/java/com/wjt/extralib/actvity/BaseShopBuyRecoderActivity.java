// Stand-in for the calling app vendor's closed SDK screen
// com.wjt.extralib.actvity.BaseShopBuyRecoderActivity (not served here): a plain list of the
// account's shop purchases as the account server (AccountServer) returns them.
package com.wjt.extralib.actvity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class BaseShopBuyRecoderActivity extends Activity {

	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("购买记录");
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		setContentView(list);
	}

	/** Shows page 0, the purchase records (the only page). */
	public void onPageSelected(int position) {
		if (position != 0) {
			return;
		}
		new AsyncHttp(this, new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				return NetTools.getInstance().requestAction("getShopBuyRecord");
			}

			@Override
			public void onPostExecute(Object result) {
				JSONObject json = (JSONObject) result;
				adapter.clear();
				if (json == null || json.optInt("result", -1) != 0) {
					Toast.makeText(BaseShopBuyRecoderActivity.this, BaseShopActivity.reason(json), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				JSONArray records = json.optJSONArray("list");
				if (records == null || records.length() == 0) {
					adapter.add("暂无购买记录");
					return;
				}
				for (int i = 0; i < records.length(); i++) {
					JSONObject r = records.optJSONObject(i);
					adapter.add(r.optString("time") + "    " + r.optString("name") + "    " + r.optString("price") + "元");
				}
			}
		}).execute();
	}
}
