package com.elnetec.calls.helpers;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elnetec.R;
import com.elnetec.quickblox.activities.CallActivity;
import com.elnetec.service.call.CallManager;

import java.util.ArrayList;

/**
 * Starts an outgoing call to one user from a chat screen: opens the call screen with the user as
 * the opponent. While another call is in progress the call screen of that call is shown instead.
 * The call screen has one mode, so a video call is placed like a voice call.
 */
public final class CallLauncher {

    private CallLauncher() {
    }

    public static void startCall(Context context, String userId, boolean video, boolean fromChat) {
        CallManager manager = CallManager.getInstance(context);
        if (manager.getCurrentCall() != null && !manager.getOpponentIds().contains(userId)) {
            Toast.makeText(context, R.string.msg_call_in_progress, Toast.LENGTH_SHORT).show();
            CallActivity.start(context, manager.getOpponentIds(), manager.getCurrentCall().isIncoming());
            return;
        }
        ArrayList<String> opponents = new ArrayList<>();
        opponents.add(userId);
        Intent intent = new Intent(context, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putStringArrayListExtra(CallActivity.EXTRA_OPPONENTS, opponents);
        intent.putExtra(CallActivity.EXTRA_INCOMING, false);
        intent.putExtra(CallActivity.EXTRA_IS_FROM_CHAT, fromChat);
        context.startActivity(intent);
    }
}
