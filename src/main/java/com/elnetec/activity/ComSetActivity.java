/*
 * Binds two check boxes to the default shared preferences and writes each change back at once. It
 * also shows the bound phone from UserData, with a row that opens RebindActivity.
 */
package com.elnetec.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elnetec.R;
import com.wjt.extralib.utils.UserData;

public class ComSetActivity extends BaseActivity implements View.OnClickListener {
	private TextView rebindphonetv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_com_set);
		setCustomTitle(getActivityTitleId(), true);
		rebindphonetv = (TextView) findViewById(R.id.tv_rebind);
		findViewById(R.id.setrebind).setOnClickListener(this);
		CheckBox cb = (CheckBox) findViewById(R.id.cb_sound);
		// With nothing stored yet, key voice defaults to off and auto hang-up to on. Each listener
		// uses commit, so the write completes before the callback returns.
		cb.setChecked(getDefaultPreferences().getBoolean("openKeyVoice", false));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getDefaultPreferences().edit().putBoolean("openKeyVoice", isChecked).commit();
			}
		});
		CheckBox autoHandUp = (CheckBox) findViewById(R.id.cb_auto_handup);
		autoHandUp.setChecked(getDefaultPreferences().getBoolean("auto.handup", true));
		autoHandUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getDefaultPreferences().edit().putBoolean("auto.handup", isChecked).commit();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The number is set in onResume rather than onCreate, so it shows the new binding after
		// returning from RebindActivity.
		rebindphonetv.setText(UserData.getInstance().phone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setrebind:
			gotoActivity(RebindActivity.class);
			break;

		}
	}

	@Override
	public int getActivityTitleId() {
		return R.string.setcomset;
	}
}
