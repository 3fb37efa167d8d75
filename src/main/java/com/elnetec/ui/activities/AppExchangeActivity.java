/*
 * Hosts AppExchangeFragment in frame_main of the shared one-fragment layout, under a white toolbar
 * titled with txt_app_exchange whose back button finishes the screen. onCreate lets the base class
 * run first, then calls initView, which installs the fragment.
 */
package com.elnetec.ui.activities;

import android.os.Bundle;
import android.view.View;

import com.elnetec.R;
import com.elnetec.screens.fragments.AppExchangeFragment;

public class AppExchangeActivity extends BaseActivity {
    @Override
    public void initView() {
        setToolbarTitle(R.string.txt_app_exchange);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setToolbarStyle(ToolbarStyle.STYLE_WHITE);

        replaceFragment(new AppExchangeFragment(), R.id.frame_main);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_with_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }
}
