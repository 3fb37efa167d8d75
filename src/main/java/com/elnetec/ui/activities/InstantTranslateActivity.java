/*
 * Shows a ContentFragment in R.id.frame_main under a white toolbar titled for instant translation,
 * with a back button that only finishes the activity.
 */
package com.elnetec.ui.activities;

import android.os.Bundle;
import android.view.View;

import com.elnetec.R;
import com.elnetec.screens.fragments.ContentFragment;

public class InstantTranslateActivity extends BaseActivity {
	@Override
	public int getLayoutId() {
		return R.layout.activity_with_fragment2;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	public void setupViews() {
		setToolbarTitle(R.string.menu_instant_translate);
		setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setToolbarStyle(ToolbarStyle.STYLE_WHITE);
		// After recreation the restored fragment (with its language pair) stays.
		if (findFragment(R.id.frame_main) == null) {
			replaceFragment(new ContentFragment(), R.id.frame_main);
		}
	}
}
