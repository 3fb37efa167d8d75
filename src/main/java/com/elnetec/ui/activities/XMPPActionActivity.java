/*
 * Shows a fixed layout and passes any nonzero "action_type" extra to handleActionType; zero, which
 * is also the value when the extra is missing, skips the call.
 */
package com.elnetec.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elnetec.R;

public class XMPPActionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xmpp_action);
        int actionType = getIntent().getIntExtra("action_type", 0);
        if (actionType != 0) {
            handleActionType(actionType);
        }
    }

    // No action types are handled yet.
    private void handleActionType(int actionType) {
    }

}
