package com.elnetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elnetec.session.SessionManager;

/**
 * Receives the broadcast sent when XMPPService is destroyed or the application terminates, and
 * starts XMPPService again while a user is signed in.
 */
public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TextUtils.isEmpty(SessionManager.getInstance(context).getJid())) {
            context.startService(new Intent(context, XMPPService.class));
        }
    }
}
