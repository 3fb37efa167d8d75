/*
 * On any broadcast it receives, starts CallService with the value of b_2.e().b() when that value
 * is non-null, and otherwise does nothing.
 */
package com.elnetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import c.e.e.a.c.b_2;

import com.elnetec.quickblox.service.CallService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (b_2.e().b() != null) {
            CallService.start(context, b_2.e().b());
        }
    }
}
