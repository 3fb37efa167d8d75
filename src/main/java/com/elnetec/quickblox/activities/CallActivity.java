/*
 * Shows a call held by CallManager and ends it on hang-up. onCreate first starts a call when
 * opponents are given and they differ from the current call. It then shows whatever call
 * CallManager holds afterwards, so opening the screen with no extras shows the current call or a
 * no-call state. start builds the launch Intent with the opponents and the incoming flag.
 */
package com.elnetec.quickblox.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elnetec.R;
import com.elnetec.service.call.CallManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The call screen: the other parties, the call state and a hang-up button. Opened with
 * opponents it records the call in CallManager; opened without, it shows the call in progress.
 * Extras: "opponents" (ArrayList of user ids), "incoming" (boolean), "conversation_reason" and
 * "is_from_chat" (booleans of the launch from a push or a chat).
 */
public class CallActivity extends AppCompatActivity {

    public static final String EXTRA_OPPONENTS = "opponents";
    public static final String EXTRA_INCOMING = "incoming";
    public static final String EXTRA_CONVERSATION_REASON = "conversation_reason";
    public static final String EXTRA_IS_FROM_CHAT = "is_from_chat";

    /** Opens the call screen for the call with these parties. */
    public static void start(Context context, ArrayList<String> opponentIds, boolean incoming) {
        Intent intent = new Intent(context, CallActivity.class);
        // NEW_TASK lets start be called from a non-activity Context, such as a service.
        // REORDER_TO_FRONT brings a running CallActivity forward instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putStringArrayListExtra(EXTRA_OPPONENTS, opponentIds);
        intent.putExtra(EXTRA_INCOMING, incoming);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        CallManager manager = CallManager.getInstance(this);
        ArrayList<String> opponents = getIntent().getStringArrayListExtra(EXTRA_OPPONENTS);
        boolean incoming = getIntent().getBooleanExtra(EXTRA_INCOMING, false);
        // A call starts only with a non-empty opponent list when there is no current call or it
        // has other opponents. Reopening the screen for the same parties just shows the existing
        // call.
        if (opponents != null && !opponents.isEmpty()
                && (manager.getCurrentCall() == null || !manager.getOpponentIds().equals(opponents))) {
            manager.startCall(opponents, incoming);
        }

        TextView opponentsText = findViewById(R.id.tv_call_opponents);
        TextView statusText = findViewById(R.id.tv_call_status);
        // The call is read after the possible startCall, so a call started just above is the one
        // shown.
        CallManager.Call call = manager.getCurrentCall();
        if (call != null) {
            List<String> ids = call.getOpponentIds();
            // The ids are shown as given, joined with ", ", for example "12, 34".
            opponentsText.setText(TextUtils.join(", ", ids));
            statusText.setText(call.isIncoming() ? R.string.txt_call_incoming : R.string.txt_call_in_progress);
        } else {
            opponentsText.setText("");
            statusText.setText(R.string.txt_call_no_call);
        }

        findViewById(R.id.btn_call_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call is ended before the screen closes. This runs whether or not a call was
                // shown.
                CallManager.getInstance(CallActivity.this).endCall();
                finish();
            }
        });
    }
}
