/*
 * Shows a two-step rebind flow in one layout. Both fragments are looked up from the layout, and at
 * creation the first is shown and the second hidden. When turnNextStep is called, the second
 * slides in from the right and the first is hidden.
 */
package com.elnetec.activity;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.elnetec.R;
import com.elnetec.listener.RebindTurnNextStepListener;

public class RebindActivity extends BaseActivity
		implements
		RebindTurnNextStepListener {

	private Fragment mFristFragment, mSecondFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rebind);
		// Fragments must be looked up before init, because init shows and hides these references.
		findViews();
		init();
	}

	private void findViews() {
		mFristFragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_rebind_first);
		mSecondFragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_rebind_second);
	}

	private void init() {
		setCustomTitle(getActivityTitleId(), true);
		getSupportFragmentManager().beginTransaction()
				.show(mFristFragment)
				.hide(mSecondFragment)
				.commit();
	}

	@Override
	public void turnNextStep() {
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.fling_in_right2left,
						R.anim.fling_out_right2left)
				.show(mSecondFragment)
				.hide(mFristFragment).commit();
	}

	@Override
	public int getActivityTitleId() {
		return R.string.rebind_title;
	}
}
