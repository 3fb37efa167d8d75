/*
 * Service that keeps an XMPP connection for the stored session. It connects in onCreate and, when
 * no connection exists yet, in onStartCommand, in both cases only if a JID is stored. Three
 * local-broadcast receivers are registered in onCreate and unregistered in onDestroy: logout
 * disconnects, and SUCCESS or RECONNECTED connection changes call NotificationHelper.onConnected.
 * START_STICKY asks the system to restart the service, and onDestroy disconnects and then sends an
 * explicit broadcast to SensorRestarterBroadcastReceiver.
 */
package com.elnetec;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.session.SessionManager;
import com.elnetec.session.XmppBinder;
import com.elnetec.xmpp.XmppClient;
import com.elnetec.utils.NotificationHelper;

public class XMPPService extends Service {

    private XmppClient connection;

    private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextUtils.isEmpty(SessionManager.getInstance(context).getDeviceToken());
        }
    };

    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // connection is null until connect runs. Disconnecting leaves the field set, so the
            // null check in onStartCommand will not reconnect afterwards.
            if (connection != null) {
                connection.disconnect();
            }
        }
    };

    BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            XmppClient.ConnectionStatus connectionStatus = (XmppClient.ConnectionStatus) intent.getSerializableExtra("type");
            // Only SUCCESS and RECONNECTED act; every other status falls through to the empty
            // default.
            switch (connectionStatus) {
                case SUCCESS:
                case RECONNECTED:
                    NotificationHelper.onConnected();
                    break;
                default:
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new XmppBinder wrapping this service.
        return new XmppBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(registrationReceiver, new IntentFilter("example.elnetec.ACTION_GCM_REGISTRATION_COMPLETE"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(logoutReceiver, new IntentFilter("com.elnetec.ACTION_LOGOUT"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(connectionChangeReceiver, new IntentFilter("com.elnetec.ACTION_XMPP_CONNECTION_CHANGE"));

        // An empty JID means no signed-in session, so no connection is attempted.
        if (!TextUtils.isEmpty(SessionManager.getInstance(this).getJid())) {
            connect(SessionManager.getInstance(this).getJid(), SessionManager.getInstance(this).getPassword());
        }
    }

    public void connect(String jid, String password) {
        // The field is replaced by the instance from XmppClient.getInstance before connecting.
        connection = XmppClient.getInstance(this);
        connection.connect(jid, password);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check keeps onStartCommand from connecting a second time after onCreate has
        // already connected.
        if (connection == null && !TextUtils.isEmpty(SessionManager.getInstance(this).getJid())) {
            connect(SessionManager.getInstance(this).getJid(), SessionManager.getInstance(this).getPassword());
        }

        // START_STICKY has the system recreate the service after it is killed, and recreation runs
        // the connect logic in onCreate again.
        return START_STICKY;
    }

    private void clearSession() {
    }

    @Override
    public void onDestroy() {
        // The connection is disconnected before the receivers are unregistered and before
        // super.onDestroy.
        if (connection != null) {
            connection.disconnect();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);

        super.onDestroy();

        // Sent after super.onDestroy, as an explicit intent addressed to
        // SensorRestarterBroadcastReceiver.
        sendBroadcast(new Intent(this, SensorRestarterBroadcastReceiver.class));
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("XMPP-Service", "Service onTaskRemoved()");

        if (!TextUtils.isEmpty(SessionManager.getInstance(this).getJid())) {
            clearSession();
        }

        super.onTaskRemoved(rootIntent);
    }

    public XMPPService() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }
}
