/*
 * Holds two independent helpers. onConnected cancels the notifications whose ids the push service
 * recorded in its static map. playSendSound plays a short acknowledgement tone.
 */
package com.elnetec.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.elnetec.ElneTecApplication;
import com.elnetec.fcm.MyFirebaseMessagingService;

/**
 * Chat notifications and sounds.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /**
     * Once XMPP is connected the messages arrive in the app, so the push notifications posted
     * for them while it was offline are removed.
     */
    public static void onConnected() {
        // The application instance stands in for a caller Context; nothing happens before it
        // exists.
        Context context = ElneTecApplication.getInstance();
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Only ids stored in notificationIds are cancelled. The map is not cleared here, so the
        // same ids are cancelled again on the next connect.
        for (Integer id : MyFirebaseMessagingService.notificationIds.values()) {
            manager.cancel(id);
        }
    }

    /** A short tone on the notification stream after a message was sent. */
    public static void playSendSound(Context context) {
        try {
            // The volume is 60 on a 0–100 scale. The constructor throws a RuntimeException when no
            // tone generator can be created, and that is caught below.
            final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 150);
            // The 150 ms tone is released 300 ms later on the main thread, after it has finished;
            // releasing at once would cut it off.
            new android.os.Handler(context.getMainLooper()).postDelayed(tone::release, 300);
        } catch (RuntimeException e) {
            // no audio output available
        }
    }
}
