/*
 * Hosts the about screen. On creation it sets a white toolbar titled with the about text and a
 * back button that closes the activity, then places an AboutFragment into the frame_main container
 * of the shared single-fragment layout.
 */
package com.elnetec.ui.activities;

import android.os.Bundle;
import android.view.View;

import com.elnetec.R;
import com.elnetec.screens.fragments.AboutFragment;

public class AboutActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_with_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    public void setupViews() {
        setToolbarTitle(R.string.txt_about);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setToolbarStyle(ToolbarStyle.STYLE_WHITE);
        replaceFragment(new AboutFragment(), R.id.frame_main);
    }
}
