package com.elnetec.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import org.json.JSONObject;

/**
 * Pays for one recharge item (extra "json": title, gift, price, detail, type, tag) by the chosen
 * way: a recharge card (number and password) or an online payment. The order goes to the server
 * as action "recharge" (price, type, payway, cardNo, cardPwd).
 */
public class RechargeWayActivity extends BaseActivity implements View.OnClickListener {
	private JSONObject goods;
	private RadioGroup rgWay;
	private View cardView;
	private EditText etCardNo;
	private EditText etCardPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recharge_way);
		setCustomTitle(getActivityTitleId(), true);
		try {
			goods = new JSONObject(getIntent().getStringExtra("json"));
		} catch (Exception e) {
			goods = new JSONObject();
		}
		((TextView) findViewById(R.id.tv_name)).setText(goods.optString("title"));
		((TextView) findViewById(R.id.tv_money)).setText(goods.optInt("price") + "元");
		((TextView) findViewById(R.id.tv_gift)).setText(goods.isNull("detail") ? "" : goods.optString("detail"));
		((TextView) findViewById(R.id.tv_phone)).setText(UserData.getInstance().phone);

		rgWay = (RadioGroup) findViewById(R.id.rg_payway);
		cardView = findViewById(R.id.llyt_card);
		etCardNo = (EditText) findViewById(R.id.et_card_no);
		etCardPwd = (EditText) findViewById(R.id.et_card_pwd);
		rgWay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				cardView.setVisibility(checkedId == R.id.rb_way_card ? View.VISIBLE : View.GONE);
			}
		});
		rgWay.check(R.id.rb_way_card);
		findViewById(R.id.btn_pay).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final String payway;
		final String cardNo = etCardNo.getText().toString().trim();
		final String cardPwd = etCardPwd.getText().toString().trim();
		switch (rgWay.getCheckedRadioButtonId()) {
		case R.id.rb_way_card:
			payway = "card";
			if (TextUtils.isEmpty(cardNo)) {
				alertToast(etCardNo, R.string.recharge_card_no_null);
				return;
			}
			if (TextUtils.isEmpty(cardPwd)) {
				alertToast(etCardPwd, R.string.recharge_card_pwd_null);
				return;
			}
			break;
		case R.id.rb_way_alipay:
			payway = "alipay";
			break;
		default:
			payway = "bank";
			break;
		}
		if (!Tools.isNetworkAvailable()) {
			showNetworkException(false);
			return;
		}
		showProgressDialog("", getString(R.string.progress_msg_waitting), true, false);
		createUEvent("recharge", payway);
		new AsyncHttp(this, new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				ContentValues values = new ContentValues();
				values.put("price", goods.optInt("price"));
				values.put("type", goods.optInt("type"));
				values.put("payway", payway);
				values.put("cardNo", cardNo);
				values.put("cardPwd", cardPwd);
				return NetTools.getInstance().requestAction("recharge", values);
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				commitUEvent(json == null ? "404" : json.optInt("result", -1) + "");
				if (json != null && json.optInt("result", -1) == 0) {
					getApp().updateBalance();
				}
				showDialog(Tools.getJsonReason(json));
			}
		}).execute();
	}

	@Override
	public int getActivityTitleId() {
		return R.string.recharge_way_title;
	}
}
