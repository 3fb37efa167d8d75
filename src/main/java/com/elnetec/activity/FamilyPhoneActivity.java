package com.elnetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elnetec.R;

/**
 * Family number: picks one number from the contacts through InviteActivity in pick mode
 * (extra isinvite=false) and shows the number and name handed back.
 */
public class FamilyPhoneActivity extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_PICK = 0;

	private TextView tvPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_family_phone);
		setCustomTitle(getActivityTitleId(), true);
		tvPhone = (TextView) findViewById(R.id.tv_family_phone);
		findViewById(R.id.btn_pick_phone).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, InviteActivity.class);
		intent.putExtra("isinvite", false);
		startActivityForResult(intent, REQUEST_PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// InviteActivity answers with result code 0 and the extras phone and name; a plain back
		// press gives no data.
		if (requestCode == REQUEST_PICK && data != null && data.getStringExtra("phone") != null) {
			String name = data.getStringExtra("name");
			String phone = data.getStringExtra("phone");
			tvPhone.setText(name == null || name.length() == 0 ? phone : name + "  " + phone);
		}
	}

	@Override
	public int getActivityTitleId() {
		return R.string.family_phone_title;
	}
}
