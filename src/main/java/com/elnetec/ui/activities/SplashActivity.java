/*
 * Launch screen that prepares app data and then routes the user after a delay. onCreate loads
 * contacts into ContactStore, fills the shared account cache, starts SyncService when no sync
 * status is stored, runs a ContactLoaderTask and saves the push token once Firebase returns it.
 * onStart schedules launchTask 3 s later. That task waits in 200 ms steps for isReady, then opens
 * a chat, group chat, main, login or second login screen and finishes. The choice depends on the
 * stored phone number, the own contact and the launch extras. onStop cancels any pending run.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.db.dao.RoomDao;
import com.elnetec.model.ChatRoom;
import com.elnetec.model.Contact;
import com.elnetec.quickblox.activities.CallActivity;
import com.elnetec.service.SyncService;
import com.elnetec.session.SessionManager;
import com.elnetec.task.ContactLoaderTask;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.JidUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.List;
import java.util.Locale;

public class SplashActivity extends ContentActivity {

    private Handler handler = new Handler();
    /**
     * Once isReady is true it routes and finishes. The 200 ms retries reuse this same runnable, so
     * removeCallbacks in onStop cancels them too.
     */
    private Runnable launchTask = new Runnable() {
        @Override
        public void run() {
            if (isReady) {
                // An empty stored phone number leads to resetting the login state and opening
                // LoginActivity.
                if (!TextUtils.isEmpty(SessionManager.getInstance(SplashActivity.this).getPhoneNumber())) {
                    if(getIntent().getExtras() != null) {
                        String sender = getIntent().getExtras().getString("sender");
                        String receiver = getIntent().getExtras().getString("receiver");
                        String roomJid = getIntent().getExtras().getString("room_id");
                        // A chat opens only when both sender and receiver are present. room_id
                        // then picks between a one-to-one chat with the sender's JID and a group
                        // chat. If the room is not found locally, no chat opens and the splash
                        // still finishes.
                        if (sender != null && receiver != null) {
                            if (TextUtils.isEmpty(roomJid)) {
                                // ACTION_OPENED_CHAT is broadcast before the chat starts, in both
                                // chat branches.
                                LocalBroadcastManager.getInstance(SplashActivity.this).
                                        sendBroadcast(new Intent("com.elnetec.ACTION_OPENED_CHAT"));
                                Intent intent = new Intent(SplashActivity.this, ChatActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("user", JidUtils.toJid(sender));
                                startActivity(intent);
                            } else {
                                ChatRoom room = RoomDao.getInstance(SplashActivity.this).findRoom(roomJid);
                                if (room != null) {
                                    LocalBroadcastManager.getInstance(SplashActivity.this).
                                            sendBroadcast(new Intent("com.elnetec.ACTION_OPENED_CHAT"));
                                    Intent intent = new Intent(SplashActivity.this, GroupChatActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("room", room);
                                    startActivity(intent);
                                }
                            }
                        }else {
                            Intent intent;
                            // Makes the same choice as the branch without extras below.
                            // MainActivity2 opens when the own contact exists; otherwise
                            // LoginStep2Activity opens with the stored phone number.
                            if (ElneTecApplication.getOwnContact(SplashActivity.this) != null) {
                                intent = new Intent(SplashActivity.this, MainActivity2.class);
                            } else {
                                intent = new Intent(SplashActivity.this, LoginStep2Activity.class);
                                intent.putExtra("phone_number", SessionManager.getInstance(SplashActivity.this).getPhoneNumber());
                            }
                            startActivity(intent);
                        }
                    }else {
                        Intent intent;
                        if (ElneTecApplication.getOwnContact(SplashActivity.this) != null) {
                            intent = new Intent(SplashActivity.this, MainActivity2.class);
                        } else {
                            intent = new Intent(SplashActivity.this, LoginStep2Activity.class);
                            intent.putExtra("phone_number", SessionManager.getInstance(SplashActivity.this).getPhoneNumber());
                        }
                        startActivity(intent);
                    }
                } else {
                    ContentActivity.resetLoginState(SplashActivity.this);
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                // Checked after every branch above, so the call screen can open on top of whatever
                // was just started. Both flags default to true when they are absent.
                if(getIntent().hasExtra("conversation_reason")){

                    Intent intent = new Intent(SplashActivity.this, CallActivity.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    intent.putExtra("conversation_reason", getIntent().getBooleanExtra("conversation_reason", true));

                    intent.putExtra("is_from_chat", getIntent().getBooleanExtra("is_from_chat", true));
                    startActivity(intent);
                }

                finish();
            } else {
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void applyLocale() {
        String lang = SessionManager.getInstance(this).getLanguage();
        Locale locale;
        if (lang.startsWith("zh-CN")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (lang.startsWith("zh-TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (lang.equals("id")) {
            locale = new Locale("in");
        }else {
            locale = new Locale(lang);
        }
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        SessionManager.getInstance(this).setQualityLevel(SessionManager.getInstance(this).getQualityLevel());
        // The store is loaded before the account cache below is filled from it.
        ContactStore.getInstance(this).load();
        // The cache is filled only when empty, keyed by JidUtils.getUsername of each contact's user
        // id.
        if (ElneTecApplication.accountCache.size() == 0) {
            List<Contact> list = ContactStore.getInstance(this).getAll();
            for (Contact c : list) {
                ElneTecApplication.accountCache.put(JidUtils.getUsername(c.getUserId()), c);
            }
        }


        // SyncService is started only while no sync status is stored.
        if (TextUtils.isEmpty(SessionManager.getInstance(this).getSyncStatus())) {
            startService(new Intent(this, SyncService.class));
        }

        // The task is given the application context, not this activity.
        ContactLoaderTask contactLoaderTask = new ContactLoaderTask(getApplicationContext(), null);
        contactLoaderTask.execute();



        DisplayUtils.setScreenLock(this, 0);
        //FCM

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed token fetch is ignored, and any stored token is left as it is.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        SessionManager.getInstance(SplashActivity.this).setPushToken(token);
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart(); 
        // Each start schedules a fresh 3 s delay. Because onStop removes it, a screen left before
        // then does not route.
        handler.postDelayed(launchTask, 3000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(launchTask);
    }
}
