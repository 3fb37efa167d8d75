/*
 * Tests push handling under Robolectric, following the same path a real push takes.
 * MyFirebaseMessagingService receives an intent shaped like Firebase's, its notification is read
 * back from the NotificationManager shadow, and the saved intent of the notification's tap is run
 * through MessageIntentService. The test then checks which screen opens and with which extras.
 * Further tests cover token storage, the content provider's insert, query, update and delete, the
 * boot receiver restarting CallService, and the call screen opened from a launch extra. Before
 * each test, state is reset and the test servers are started; after each test, the call and XMPP
 * instances are shut down. Helpers drain Robolectric's queues of started activities and services,
 * skipping entries of other types.
 */
package com.elnetec.fcm;

import com.elnetec.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.elnetec.BootReceiver;
import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.db.ContentProviderDB;
import com.elnetec.db.dao.RoomDao;
import com.elnetec.model.ChatRoom;
import com.elnetec.main.ChatUsers;
import com.elnetec.model.Contact;
import com.elnetec.model.UserProfile;
import com.elnetec.quickblox.activities.CallActivity;
import com.elnetec.quickblox.service.CallService;
import com.elnetec.service.call.CallManager;
import com.elnetec.session.SessionManager;
import com.elnetec.ui.activities.ChatActivity;
import com.elnetec.ui.activities.DoTweetDetailActivity;
import com.elnetec.ui.activities.DoTweetUserInforActivity;
import com.elnetec.ui.activities.GroupChatActivity;
import com.elnetec.ui.activities.MainActivity2;
import com.elnetec.ui.activities.SplashActivity;
import com.elnetec.xmpp.XmppClient;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** Issue 10: pushes and their taps, the content provider, boot and the call screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit builds a new test instance for every test, so this is read after Robolectric has
     * created that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestServers.start();
    }

    @After
    public void tearDown() {
        // Both objects come from getInstance, so a call or connection left open would carry into
        // the next test; ending them here keeps the tests independent.
        CallManager.getInstance(app).endCall();
        XmppClient.getInstance(app).disconnect();
    }

    /** A push as Firebase delivers it; returns the intent its notification's tap sends. */
    private Intent push(String title, String body, String... data) {
        // Notification fields travel as gcm.notification extras; data is given as key/value pairs,
        // so an odd number of strings makes data[i + 1] throw ArrayIndexOutOfBoundsException.
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        event.putExtra("gcm.notification.title", title);
        event.putExtra("gcm.notification.body", body);
        for (int i = 0; i < data.length; i += 2) {
            event.putExtra(data[i], data[i + 1]);
        }
        // Delivers the event through the service's onStartCommand, as the platform would.
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the entry at size() - 1; if nothing was posted, the get throws before any
        // assertion runs.
        Notification n = shadowOf(nm).getAllNotifications().get(shadowOf(nm).size() - 1);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.elnetec", n.getChannelId());
        // The PendingIntent shadow keeps the intent it would fire, which stands in for the user's
        // tap.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Runs the tap through MessageIntentService and returns the screen it opens. */
    private Intent tap(Intent tapIntent) {
        // Every push tap is expected to go through MessageIntentService first.
        assertEquals(MessageIntentService.class.getName(), tapIntent.getComponent().getClassName());
        Robolectric.buildService(MessageIntentService.class, tapIntent).create().startCommand(0, 1);
        AtomicReference<Intent> opened = new AtomicReference<>();
        // The service may open its screen later, so the queue is polled. getNextStartedActivity
        // removes what it returns, and compareAndSet keeps the first intent found so a later empty
        // poll cannot replace it with null.
        assertTrue("the tap opened nothing", TestServers.waitFor(() -> {
            opened.compareAndSet(null, shadowOf(app).getNextStartedActivity());
            return opened.get() != null;
        }));
        return opened.get();
    }

    /** The main screen a tap opened, and the screen of the given type it opens in turn. */
    private static Intent openedFromMain(Intent main, Class<?> type) {
        // The empty loop body drains intents until one names the wanted class; if none does, next
        // ends as null and the assertion fails.
        assertEquals(MainActivity2.class.getName(), main.getComponent().getClassName());
        MainActivity2 screen = Robolectric.buildActivity(MainActivity2.class, main).setup().get();
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) != null
                && !type.getName().equals(next.getComponent().getClassName())) {
            // other screens of the start
        }
        assertNotNull(type.getSimpleName() + " was not opened", next);
        return next;
    }

    @Test
    public void chatPushShowsSenderAndTextAndTapOpensTheChat() {
        ChatUsers.signUp("Bea");
        String me = SessionManager.getInstance(app).getJid();
        Intent tapIntent = push("Alice", "Hello Bea", "sender", "alice@messenger.example/phone",
                "receiver", me, "room_id", "chat-1", "fullname", "Alice");
        assertEquals("alice", openedFromMain(tap(tapIntent), ChatActivity.class).getStringExtra("user"));
    }

    @Test
    public void groupPushTapOpensTheStoredGroup() {
        ChatUsers.signUp("Gus");
        // nanoTime makes the room name unique, so rooms stored by earlier runs cannot match; the
        // group is recognised from the conference sender and found in the store under that name.
        String room = "team" + System.nanoTime();
        RoomDao.getInstance(app).updateRoom(room, "Team", 0, "");
        Intent tapIntent = push("Team", "Lunch?", "sender", room + "@conference.messenger.example/ann",
                "receiver", SessionManager.getInstance(app).getJid(), "fullname", "Team");
        ChatRoom opened = (ChatRoom) openedFromMain(tap(tapIntent), GroupChatActivity.class).getSerializableExtra("room");
        assertEquals("Team", opened.getName());
    }

    @Test
    public void feedPushOpensThePost() {
        Contact author = ChatUsers.signUp("Poster");
        // The post's id is made unique in the same way; the detail screen must show the JSON body
        // "Sunny day".
        String tweet = "{\"id\":\"t-" + System.nanoTime() + "\",\"user_id\":\"" + author.getUserId()
                + "\",\"body\":\"Sunny day\"}";
        Intent post = tap(push("Poster", "liked your post", "tweet_id", "t1", "tweet", tweet));
        assertEquals(DoTweetDetailActivity.class.getName(), post.getComponent().getClassName());
        DoTweetDetailActivity screen = Robolectric.buildActivity(DoTweetDetailActivity.class, post).setup().get();
        assertEquals("Sunny day", ((TextView) screen.findViewById(R.id.tv_body)).getText().toString());
    }

    @Test
    public void profilePushOpensTheUsersFeedProfile() {
        Contact author = ChatUsers.signUp("Follower");
        String user = "{\"user_id\":\"" + author.getUserId() + "\",\"name\":\"Follower Test\"}";
        // Besides checking the user extra, the profile screen is built to prove it sets up from
        // that intent without throwing.
        Intent profile = tap(push("Follower", "follows you", "tweet_id", "u1", "user_dotweet", user));
        assertEquals(DoTweetUserInforActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(author.getUserId(), ((UserProfile) profile.getSerializableExtra("user")).getUserId());
        Robolectric.buildActivity(DoTweetUserInforActivity.class, profile).setup();
    }

    @Test
    public void dataOnlyPushIsShown() {
        // The event has only data extras and no gcm.notification title or body, yet exactly one
        // notification must be posted.
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("sender", "alice@messenger.example/phone")
                .putExtra("receiver", "bea@messenger.example").putExtra("room_id", "chat-2").putExtra("fullname", "Alice");
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void groupNotificationLaunchOpensItsRoom() {
        ChatUsers.signUp("Gil");
        String room = "crew" + System.nanoTime();
        RoomDao.getInstance(app).updateRoom(room, "Crew", 0, "");
        // Mirrors the extras a group notification launch carries; the room_id here includes the
        // conference domain, while the stored key does not.
        Intent launch = new Intent(app, SplashActivity.class).putExtra("sender", "ann@messenger.example/phone")
                .putExtra("receiver", SessionManager.getInstance(app).getJid())
                .putExtra("room_id", room + "@conference.messenger.example");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advances the clock four seconds so that delayed work in the splash screen runs before
        // the started screens are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent opened = shadowOf(splash).getNextStartedActivity();
        assertNotNull("no group chat opened", opened);
        assertEquals(GroupChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Crew", ((ChatRoom) opened.getSerializableExtra("room")).getName());
    }

    @Test
    public void newTokenIsStoredInTheSession() {
        // A new-token event carries the token in the "token" extra, and it must end up in the
        // session.
        Intent event = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-42");
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        assertEquals("tok-42", SessionManager.getInstance(app).getDeviceToken());
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletes() {
        ContentResolver resolver = app.getContentResolver();
        // Trace: insert id 1 "cats", bulk-insert id 2 "dogs" (count 1), query gives 2 rows, rename
        // id 2 to "birds", delete id 1; what remains is one row, "birds". Each try-with-resources
        // block closes its cursor.
        Uri table = Uri.withAppendedPath(ContentProviderDB.CONTENT_URI, "sticker_cat");
        ContentValues first = new ContentValues();
        first.put("id", 1);
        first.put("name", "cats");
        ContentValues second = new ContentValues();
        second.put("id", 2);
        second.put("name", "dogs");
        assertNotNull(resolver.insert(table, first));
        assertEquals(1, resolver.bulkInsert(table, new ContentValues[]{second}));
        try (Cursor c = resolver.query(table, new String[]{"name"}, null, null, "id")) {
            assertEquals(2, c.getCount());
        }
        ContentValues renamed = new ContentValues();
        renamed.put("name", "birds");
        assertEquals(1, resolver.update(table, renamed, "id = ?", new String[]{"2"}));
        assertEquals(1, resolver.delete(table, "id = ?", new String[]{"1"}));
        try (Cursor c = resolver.query(table, new String[]{"name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("birds", c.getString(0));
            assertEquals(1, c.getCount());
        }
    }

    /** The next start of the call service among the started services, or null. */
    private Intent nextCallServiceStart() {
        // Works like the activity drain in openedFromMain: non-call services are consumed and
        // skipped, so each call only sees starts after the last one returned.
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null
                && !CallService.class.getName().equals(next.getComponent().getClassName())) {
            // the app's other services
        }
        return next;
    }

    @Test
    public void bootRestartsCallServiceOnlyForAStoredCallUser() {
        // Before anyone signs up, boot must not start the call service; the drain also clears any
        // other service starts.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("started without a call user", nextCallServiceStart());

        ChatUsers.signUp("Caller");
        // Running the queued start through onStartCommand is what stores the call user, so the
        // next boot can restart the service with EXTRA_USER set to the session's username.
        CallService.start(app); // as sign-in does
        Robolectric.buildService(CallService.class, nextCallServiceStart()).create().startCommand(0, 1);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent restart = nextCallServiceStart();
        assertNotNull("not restarted", restart);
        assertEquals(SessionManager.getInstance(app).getUsername(), restart.getStringExtra(CallService.EXTRA_USER));
    }

    @Test
    public void callScreenOpensFromNotificationExtra() {
        // A call is put in place before the splash launch, so that screen is expected to show it
        // as incoming with "bob" as the opponent.
        CallManager.getInstance(app).startCall(Arrays.asList("bob"), true);
        Intent launch = new Intent(app, SplashActivity.class).putExtra("conversation_reason", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent call;
        // Screens the splash opens before the call screen are skipped; a null result means the
        // call screen never opened.
        while ((call = shadowOf(splash).getNextStartedActivity()) != null
                && !CallActivity.class.getName().equals(call.getComponent().getClassName())) {
            // the screen chosen before the call
        }
        assertNotNull("the call screen was not opened", call);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, call).setup().get();
        assertEquals("bob", ((TextView) screen.findViewById(R.id.tv_call_opponents)).getText().toString());
        assertEquals(app.getString(R.string.txt_call_incoming),
                ((TextView) screen.findViewById(R.id.tv_call_status)).getText().toString());
        // Hanging up must clear the manager's current call, which also leaves nothing for tearDown
        // to end.
        screen.findViewById(R.id.btn_call_hang_up).performClick();
        assertNull(CallManager.getInstance(app).getCurrentCall());
    }
}
