/*
 * Displays the layout_explain screen under the setexpain title, passing true to setCustomTitle
 * where EarnActivity passes false.
 */
package com.elnetec.activity;

import android.os.Bundle;

import com.elnetec.R;

public class ExplainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_explain);

        setCustomTitle(getActivityTitleId(), true);
    }

    @Override
    public int getActivityTitleId() {
        return R.string.setexpain;
    }
}
