/*
 * Notifications screen: onCreate builds a white toolbar with the notifications title and a back
 * arrow that finishes the activity, then places a new NotificationFragment into the frame_main
 * container of the shared single-fragment layout.
 */
package com.elnetec.ui.activities;

import android.os.Bundle;
import android.view.View;

import com.elnetec.R;
import com.elnetec.presentation.fragment.dotweet.NotificationFragment;

public class DoTweetNotificationActivity extends BaseActivity {
    public void initViews() {
        setToolbarTitle(R.string.txt_notifications);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setToolbarStyle(ToolbarStyle.STYLE_WHITE);
        replaceFragment(new NotificationFragment(), R.id.frame_main);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_with_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

}
