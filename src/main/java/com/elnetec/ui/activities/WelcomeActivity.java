/*
 * Welcome screen that plays a ripple animation and offers one button that closes it; back presses
 * are swallowed, so that button is the only way out. The ripple runs only while the screen is
 * resumed: onResume starts it and onPause stops it. initViews in onCreate sets rippleView before
 * either of those can run.
 */
package com.elnetec.ui.activities;

import android.os.Bundle;

import com.elnetec.R;
import com.elnetec.ui.view.RippleBackground;

public class WelcomeActivity extends BaseActivity {
    private RippleBackground rippleView;

    public void initViews() {
        setToolbarTitle(R.string.txt_add_contacts_and_friends);
        initToolbar();
        rippleView = findViewById(R.id.rippleView);
        findViewById(R.id.btn_add_friend).setOnClickListener(v -> finish());
    }

    /**
     * The empty body overrides the default finish-on-back.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_welcome;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        rippleView.stopRippleAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        rippleView.startRippleAnimation();
    }
}
