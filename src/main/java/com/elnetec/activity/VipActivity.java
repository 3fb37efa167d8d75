package com.elnetec.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.elnetec.R;
import com.wjt.extralib.utils.UserData;

/**
 * VIP privileges: the account's VIP validity (vip_validtime of search_account, kept in UserData)
 * and what VIP changes in the app.
 */
public class VipActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_vip);
		setCustomTitle(getActivityTitleId(), true);

		// An empty or unknown validity means the account has no VIP.
		String valid = UserData.getInstance().vipValidTime;
		TextView tvValid = (TextView) findViewById(R.id.tv_vip_valid);
		if (valid == null || valid.length() == 0) {
			tvValid.setText(R.string.vip_none);
		} else {
			tvValid.setText(getString(R.string.vip_valid, valid));
		}
	}

	@Override
	public int getActivityTitleId() {
		return R.string.vip_title;
	}
}
