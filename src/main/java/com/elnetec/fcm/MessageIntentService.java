/*
 * Handles taps on push notifications: it clears the launcher badge, reads the notification's
 * extras and starts the screen they point to. A "tweet" extra opens the post detail screen and a
 * "user_dotweet" extra opens a user profile. Otherwise the sender, receiver and room_id extras
 * choose between the main screen, a one-to-one chat and a group chat, with group rooms looked up
 * in RoomDao by the sender's bare JID. Each chat launch is preceded by a local ACTION_OPENED_CHAT
 * broadcast, and any exception is logged so the tap simply opens nothing.
 */
package com.elnetec.fcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.ElneTecApplication;
import com.elnetec.XMPPService;
import com.elnetec.session.SessionManager;
import com.elnetec.db.dao.RoomDao;
import com.elnetec.model.ChatRoom;
import com.elnetec.model.Contact;
import com.elnetec.model.Tweet;
import com.elnetec.model.UserProfile;
import com.elnetec.ui.activities.ChatActivity;
import com.elnetec.ui.activities.DoTweetDetailActivity;
import com.elnetec.ui.activities.DoTweetUserInforActivity;
import com.elnetec.ui.activities.GroupChatActivity;
import com.elnetec.ui.activities.MainActivity2;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.JidUtils;

import org.json.JSONObject;

import java.io.Serializable;

public class MessageIntentService extends IntentService {

    /**
     * IntentService runs onHandleIntent on a worker thread, one intent at a time; the name only
     * labels that thread.
     */
    public MessageIntentService() {
        super("MessageIntentService");
    }

    /**
     * Scans the running services for one whose class name equals the given class's full name; used
     * below to test whether XMPPService is running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The badge is reset before any routing, so it clears even when the routing below returns
        // early or throws.
        DisplayUtils.setBadgeCount(this, 0);
        Intent launchIntent;
        try {
            if (intent.hasExtra("tweet")) {
                launchIntent = new Intent(this, DoTweetDetailActivity.class);
                Serializable tweet = intent.getSerializableExtra("tweet");
                // A push's data values are strings: the post comes as its JSON.
                if (tweet instanceof String) {
                    tweet = Tweet.fromJson(new JSONObject((String) tweet));
                }
                launchIntent.putExtra("tweet", tweet);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context, not from an activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
                return;
            }
            if (intent.hasExtra("user_dotweet")) {
                launchIntent = new Intent(this, DoTweetUserInforActivity.class);
                Serializable user = intent.getSerializableExtra("user_dotweet");
                // As with the post, a push carries the user as its JSON.
                if (user instanceof String) {
                    UserProfile profile = new UserProfile();
                    profile.update(Contact.fromJson(new JSONObject((String) user)));
                    user = profile;
                }
                // The extra is renamed from "user_dotweet" to "user" for the launched screen.
                launchIntent.putExtra("user", user);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
                return;
            }
            // If getExtras() is null, or the session JID is null at the equals call below, the
            // exception ends in the catch and no screen opens.
            String roomJid = intent.getExtras().getString("room_id", null);
            String fromJid = intent.getExtras().getString("sender");
            String receiver = intent.getExtras().getString("receiver");
            String currentJid = SessionManager.getInstance(this).getJid();
            // Only pushes addressed to the signed-in JID are routed; for any other receiver the
            // method falls through and opens nothing.
            boolean isMe = currentJid.equals(receiver);
            if (isMe) {
                // When XMPPService is not running, the main screen opens instead of a chat,
                // carrying the sender's bare JID as "user" when room_id is set and as "room" when
                // it is not.
                if (!isServiceRunning(XMPPService.class)) {
                    launchIntent = new Intent(this, MainActivity2.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (!TextUtils.isEmpty(roomJid)) {
                        launchIntent.putExtra("user", JidUtils.toBareJid(fromJid));
                    } else {
                        launchIntent.putExtra("room", JidUtils.toBareJid(fromJid));
                    }
                    startActivity(launchIntent);
                    return;
                }
                // This branch and the one after it route the same way; they differ only in the
                // role check on type 1 rooms, which applies only when the sender's username is not
                // ElneTecApplication.activeChatUser.
                if (!JidUtils.getUsername(fromJid).equals(ElneTecApplication.activeChatUser)) {
                    if (!TextUtils.isEmpty(roomJid)) {
                        LocalBroadcastManager.getInstance(MessageIntentService.this).sendBroadcast(new Intent("com.elnetec.ACTION_OPENED_CHAT"));
                        launchIntent = new Intent(this, ChatActivity.class);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.putExtra("user", JidUtils.toBareJid(fromJid));
                        startActivity(launchIntent);
                        return;
                    }
                    // Without room_id the sender's bare JID is looked up as a group room; an
                    // unknown room ends the tap silently.
                    ChatRoom r = RoomDao.getInstance(MessageIntentService.this).findRoom(JidUtils.toBareJid(fromJid));
                    if (r == null) {
                        return;
                    }
                    // A room of type 1 opens only when the session role is 2; otherwise nothing is
                    // launched.
                    if (r.getType() == 1 && SessionManager.getInstance(this).getRole() != 2) {
                        return;
                    }
                    LocalBroadcastManager.getInstance(MessageIntentService.this).sendBroadcast(new Intent("com.elnetec.ACTION_OPENED_CHAT"));
                    launchIntent = new Intent(this, GroupChatActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("room", r);
                    startActivity(launchIntent);
                    return;
                }
                if (!TextUtils.isEmpty(roomJid)) {
                    LocalBroadcastManager.getInstance(MessageIntentService.this).sendBroadcast(new Intent("com.elnetec.ACTION_OPENED_CHAT"));
                    launchIntent = new Intent(this, ChatActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("user", JidUtils.toBareJid(fromJid));
                    startActivity(launchIntent);
                    return;
                }
                ChatRoom r = RoomDao.getInstance(MessageIntentService.this).findRoom(JidUtils.toBareJid(fromJid));
                if (r == null) {
                    return;
                }
                LocalBroadcastManager.getInstance(MessageIntentService.this).sendBroadcast(new Intent("com.elnetec.ACTION_OPENED_CHAT"));
                launchIntent = new Intent(this, GroupChatActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.putExtra("room", r);
                startActivity(launchIntent);
                return;
            }
        } catch (Exception e) {
            // Failures, including malformed tweet or user JSON, are logged at debug level and
            // swallowed, so the worker finishes normally.
            Log.d("MessageIntentService", "Failed.", e);
        }
    }

}
