/*
 * onStartCommand resolves the call user and stops unless that user is the signed-in user with a
 * stored password. It then saves the user through b_2 and connects XmppClient with the session's
 * JID and password if it is not connected. START_STICKY asks the system to recreate the service
 * after it is killed.
 */
package com.elnetec.quickblox.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import c.e.e.a.c.b_2;

import com.elnetec.session.SessionManager;
import com.elnetec.xmpp.XmppClient;

/**
 * Keeps the connection that calls are signalled over (the app's XMPP connection) signed in for
 * the call user in the background, e.g. after a reboot. The call user is the user given to
 * start(Context, user), otherwise the signed-in user; only the signed-in user's password is known,
 * so a different user is not signed in.
 */
public class CallService extends Service {

    public static final String EXTRA_USER = "user";

    /** Starts the service for the signed-in user. */
    public static void start(Context context) {
        context.startService(new Intent(context, CallService.class));
    }

    /** Starts the service for the given call user (a user name). */
    public static void start(Context context, String user) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(EXTRA_USER, user);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SessionManager session = SessionManager.getInstance(this);
        // A sticky restart delivers a null Intent, and then the signed-in user is used.
        String user = intent != null ? intent.getStringExtra(EXTRA_USER) : null;
        if (TextUtils.isEmpty(user)) {
            user = session.getUsername();
        }
        // For example, a request for "bob" while "alice" is signed in stops the service.
        // stopSelf(startId) stops it only if no later start request has arrived.
        if (TextUtils.isEmpty(user) || !user.equals(session.getUsername()) || TextUtils.isEmpty(session.getPassword())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        b_2.e().saveCallUser(user); // BootReceiver restarts the service for it
        XmppClient connection = XmppClient.getInstance(this);
        // An existing connection is kept, so repeated starts do not connect again.
        if (!connection.isConnected()) {
            connection.connect(session.getJid(), session.getPassword());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started.
        return null;
    }
}
