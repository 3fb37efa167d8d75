/*
 * Robolectric tests that drive the feed screens and UploadTweetService end to end against the
 * servers that TestServers starts, then check what each screen lists. Users come from ChatUsers. A
 * different user becomes the current one by rewriting SessionManager, followed by
 * ElneTecApplication.resetOwnContact. Posts are written through AddTweetActivity's own views. The
 * other screens are opened with a user or tweet extra, and their adapters' items are read
 * directly. Loads answer asynchronously, so every check waits through TestServers.waitFor. The
 * tests rely on tasks running one after another: settle and blankPostIsNotSent use that order to
 * know that earlier requests have finished.
 */
package com.elnetec.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.TestState;
import com.elnetec.UploadTweetService;
import com.elnetec.main.ChatUsers;
import com.elnetec.model.Comment;
import com.elnetec.model.Contact;
import com.elnetec.model.Tweet;
import com.elnetec.model.UserProfile;
import com.elnetec.presentation.adapter.CommentAdapter;
import com.elnetec.presentation.adapter.TweetAdapter;
import com.elnetec.session.SessionManager;
import com.elnetec.task.FollowTask;
import com.elnetec.task.LoadTweetsTask;
import com.elnetec.task.PostTweetTask;
import com.elnetec.utils.JidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 8: the DoTweet social feed, from its own screens and service against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each test starts from reset state with the servers running, so accounts and posts never leak
     * from one test into the next.
     */
    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestServers.start();
    }

    /** Makes the user the one signed in on this phone again (the account is already stored). */
    static void signIn(Contact user) {
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.setUserId(user.getUserId());
        session.setUserName(user.getUserId());
        session.setContactId(user.getContactId());
        session.setToken(user.getToken());
        session.setPhoneNumber(user.getPhone());
        ElneTecApplication.resetOwnContact();
    }

    /**
     * Signs a new account in on this device and resets the own contact, as signIn does after a
     * switch.
     */
    static Contact newUser(String name) {
        Contact user = ChatUsers.signUp(name);
        ElneTecApplication.resetOwnContact();
        return user;
    }

    /** Writes a post in AddTweetActivity, with a gallery image when given, and sends it. */
    private AddTweetActivity compose(String text, File image) {
        // setup() takes the activity through create, start and resume, so its views and click
        // handlers are ready.
        AddTweetActivity add = Robolectric.buildActivity(AddTweetActivity.class).setup().get();
        if (image != null) {
            add.findViewById(R.id.btn_add_photo).performClick();
            // The photo button starts a picker intent; its result carries a "result" list of file
            // paths, and here that list holds only the temp image.
            Intent pick = shadowOf(add).getNextStartedActivity();
            ArrayList<String> paths = new ArrayList<>();
            paths.add(image.getPath());
            shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", paths));
        }
        ((EditText) add.findViewById(R.id.edt_post_content)).setText(text);
        // compose only clicks send and does not wait, so blankPostIsNotSent can check a send that
        // should never happen.
        add.nextButton.performClick();
        return add;
    }

    /**
     * Sends a post and waits until the screen finishes, which it does once the post has gone
     * through.
     */
    private void post(String text, File image) {
        AddTweetActivity add = compose(text, image);
        assertTrue("post not sent: " + text, TestServers.waitFor(add::isFinishing));
    }

    static UserProfile profileOf(Contact user) {
        UserProfile profile = new UserProfile();
        // The profile screen finds its user by a JID built from the user id; the name is only
        // shown.
        profile.setJid(JidUtils.toJid(user.getUserId()));
        profile.setName(user.getName());
        return profile;
    }

    private DoTweetUserInforActivity openProfile(Contact user) {
        return Robolectric.buildActivity(DoTweetUserInforActivity.class,
                new Intent(app, DoTweetUserInforActivity.class).putExtra("user", profileOf(user))).setup().get();
    }

    /**
     * Keeps the feed's order, so tests can compare whole lists, for example newest post first.
     */
    private static List<String> bodies(List<Tweet> tweets) {
        List<String> out = new ArrayList<>();
        for (Tweet t : tweets) {
            out.add(t.getBody());
        }
        return out;
    }

    /**
     * The profile, explore and notification screens all use R.id.recyclerview with a TweetAdapter,
     * so this one reader serves all three.
     */
    private static List<Tweet> listed(Activity screen) {
        return ((TweetAdapter) ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter()).getItems();
    }

    private DoTweetDetailActivity openDetail(Tweet tweet) {
        return Robolectric.buildActivity(DoTweetDetailActivity.class,
                new Intent(app, DoTweetDetailActivity.class).putExtra("tweet", tweet)).setup().get();
    }

    private static List<Comment> comments(DoTweetDetailActivity detail) {
        return ((CommentAdapter) ((RecyclerView) detail.findViewById(R.id.recyclerview)).getAdapter()).getItems();
    }

    private static File image() throws Exception {
        // A short temp file with a .png name; the tests only count the media attached to a post.
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        }
        return file;
    }

    /**
     * Returns the author's post as the profile load delivered it, so the detail and edit screens
     * get the tweet with whatever the server filled in. If the text was posted twice, indexOf
     * picks the first one listed.
     */
    private Tweet postAndFind(Contact author, String text) {
        post(text, null);
        DoTweetUserInforActivity profile = openProfile(author);
        assertTrue(TestServers.waitFor(() -> bodies(listed(profile)).contains(text)));
        return listed(profile).get(bodies(listed(profile)).indexOf(text));
    }

    /** A user signed in on this phone, with the given numbers of posts and of followers (on their own phones). */
    static Contact popularUser(String name, int posts, int followers) {
        Context app = RuntimeEnvironment.getApplication();
        Contact user = newUser(name);
        for (int i = 1; i <= posts; i++) {
            Tweet tweet = new Tweet();
            tweet.setBody("Post " + i);
            // A new Tweet is made on each pass, so each lambda captures its own effectively final
            // object.
            ChatUsers.run(cb -> new PostTweetTask(app, cb, tweet).execute());
        }
        for (int i = 1; i <= followers; i++) {
            signIn(ChatUsers.register("Fan" + i));
            ChatUsers.run(cb -> new FollowTask(app, cb, user.getUserId(), true).execute());
        }
        signIn(user);
        return user;
    }

    /** The list tells its scroll listeners of a scroll by dy, as RecyclerView does (its method is not public). */
    private static void scrolled(RecyclerView list, int dy) {
        try {
            // dispatchOnScrolled is how RecyclerView informs its scroll listeners, so calling it
            // by reflection sends a scroll of dy to every listener without moving the list.
            Method dispatch = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
            dispatch.setAccessible(true);
            dispatch.invoke(list, 0, dy);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From now on the list's scroll listeners hear each scroll twice, as a drag reports several moves. */
    static void echoScrolls(RecyclerView list) {
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // The flag stops the echo from echoing again. Without it, the dispatch below would
            // call this listener again and recurse without end. With it, every other listener
            // hears each scroll exactly twice.
            boolean echoing;

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (!echoing) {
                    echoing = true;
                    scrolled(view, dy);
                    echoing = false;
                }
            }
        });
    }

    /** The user drags the list to its end, where it shows its last row. */
    static void scrollToEnd(RecyclerView list) {
        // Jumps to the last row, then idles the main looper so the pending layout runs before the
        // scroll is reported.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A downward scroll of one pixel is enough for the listeners to see a scroll at the end of
        // the list.
        scrolled(list, 1);
    }

    /** Waits until the loads started so far have answered (tasks run one after another). */
    static void settle() {
        // An empty load queued behind the others. Tasks run in order, so by the time this one
        // answers, every earlier load has answered too.
        ChatUsers.run(cb -> new LoadTweetsTask(RuntimeEnvironment.getApplication(), cb, new ArrayList<>(), null, 0).execute());
    }

    /**
     * A post with an image keeps one media item and is listed before the older text post. A second
     * user's follow then raises the follower count from 0 to 1, and both posts appear on that
     * follower's explore screen.
     */
    @Test
    public void postsShowInProfileAndInFollowersExplore() throws Exception {
        Contact ann = newUser("Ann");
        post("Hello feed", null);
        post("With a picture", image());
        DoTweetUserInforActivity own = openProfile(ann);
        assertTrue(TestServers.waitFor(() -> listed(own).size() == 2));
        assertEquals(List.of("With a picture", "Hello feed"), bodies(listed(own)));
        assertEquals(1, listed(own).get(0).getMedia().size());
        assertEquals("2 " + app.getString(R.string.txt_tweets), ((TextView) own.findViewById(R.id.tv_tab_tweets)).getText().toString());

        newUser("Bob");
        DoTweetUserInforActivity annSeenByBob = openProfile(ann);
        TextView followers = annSeenByBob.findViewById(R.id.tv_tab_follower);
        // The test waits for the loaded count of 0 first, so the follow click cannot race the
        // initial load.
        assertTrue(TestServers.waitFor(() -> followers.getText().toString().startsWith("0 ")));
        annSeenByBob.findViewById(R.id.btn_follow).performClick();
        assertTrue(TestServers.waitFor(() -> followers.getText().toString().startsWith("1 ")));
        // Tapping the follower tab switches the same RecyclerView to the follower list.
        followers.performClick();
        RecyclerView followerList = annSeenByBob.findViewById(R.id.recyclerview);
        assertTrue(TestServers.waitFor(() -> followerList.getAdapter().getItemCount() == 1));

        DoTweetExploreActivity explore = Robolectric.buildActivity(DoTweetExploreActivity.class).setup().get();
        assertTrue(TestServers.waitFor(() -> bodies(listed(explore)).containsAll(List.of("Hello feed", "With a picture"))));
    }

    @Test
    public void likeAndCommentReachTheAuthor() {
        Contact ann = newUser("Ann");
        Tweet tweet = postAndFind(ann, "Like me");

        newUser("Bob");
        DoTweetDetailActivity seenByBob = openDetail(tweet);
        seenByBob.findViewById(R.id.btn_like).performClick();
        ((EditText) seenByBob.findViewById(R.id.edt_comment)).setText("Nice one");
        seenByBob.findViewById(R.id.btn_send).performClick();
        assertTrue(TestServers.waitFor(() -> comments(seenByBob).size() == 1));

        // Ann's account was stored by newUser, so switching the session back is enough.
        signIn(ann);
        DoTweetDetailActivity seenByAnn = openDetail(tweet);
        TextView likes = seenByAnn.findViewById(R.id.tv_number_of_liked);
        assertTrue(TestServers.waitFor(() -> "1".equals(likes.getText().toString()) && comments(seenByAnn).size() == 1));
        assertEquals("Nice one", comments(seenByAnn).get(0).getText());

        DoTweetNotificationActivity notes = Robolectric.buildActivity(DoTweetNotificationActivity.class).setup().get();
        assertTrue(TestServers.waitFor(() -> bodies(listed(notes)).equals(List.of("Like me"))));
    }

    @Test
    public void authorEditsThenDeletesAPost() {
        Contact ann = newUser("Ann");
        Tweet tweet = postAndFind(ann, "Draft");

        // Opening AddTweetActivity with a "tweet" extra starts it filled with that post, and on
        // success it returns the edited tweet in its result intent.
        AddTweetActivity edit = Robolectric.buildActivity(AddTweetActivity.class,
                new Intent(app, AddTweetActivity.class).putExtra("tweet", tweet)).setup().get();
        EditText content = edit.findViewById(R.id.edt_post_content);
        assertEquals("Draft", content.getText().toString());
        content.setText("Final");
        edit.nextButton.performClick();
        assertTrue(TestServers.waitFor(edit::isFinishing));
        Tweet edited = (Tweet) shadowOf(edit).getResultIntent().getSerializableExtra("tweet");
        assertEquals("Final", edited.getBody());

        DoTweetDetailActivity detail = openDetail(edited);
        detail.findViewById(R.id.btn_more_action).performClick();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third entry of the more-action list (position 2, id 2). The confirmation
        // dialog that follows is then accepted.
        actions.getListView().performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestServers.waitFor(detail::isFinishing));

        DoTweetUserInforActivity profile = openProfile(ann);
        TextView tweets = profile.findViewById(R.id.tv_tab_tweets);
        // After the deletion the tab counter reads 0 and the list is empty.
        assertTrue(TestServers.waitFor(() -> tweets.getText().toString().startsWith("0 ")));
        assertTrue(listed(profile).isEmpty());
    }

    @Test
    public void uploadServicePostsQueuedPostsInOrder() {
        newUser("Ann");
        Robolectric.buildService(UploadTweetService.class).create().get();
        List<Tweet> reported = new CopyOnWriteArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported.add((Tweet) intent.getSerializableExtra("tweet"));
            }
        }, new IntentFilter("com.elnetec.TWEET_ADDED"));
        for (String text : List.of("Queued one", "Queued two")) {
            Tweet tweet = new Tweet();
            tweet.setType(1);
            tweet.setBody(text);
            // sendBroadcastSync delivers to the service's receiver before returning, so both posts
            // are queued before the checks.
            broadcasts.sendBroadcastSync(new Intent("com.elnetec.TWEET_UPLOAD").putExtra("tweet", tweet));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Right after queuing, exactly one notification is showing, not one per post.
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(TestServers.waitFor(() -> reported.size() == 2));
        assertEquals(List.of("Queued one", "Queued two"), bodies(reported));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void blankPostIsNotSent() {
        Contact ann = newUser("Ann");
        AddTweetActivity add = compose("   ", null);
        // Tasks run one after another, so the profile load would see a post the send had started.
        TextView tweets = openProfile(ann).findViewById(R.id.tv_tab_tweets);
        // The tab text is passed as the failure message, so a wrong count shows up in the test
        // report.
        assertTrue(tweets.getText().toString(), TestServers.waitFor(() -> tweets.getText().toString().startsWith("0 ")));
        // The screen stays open, since a blank post is not sent.
        assertFalse(add.isFinishing());
    }

    @Test
    public void videoWithoutAThumbnailIsPostedWithIt() throws Exception {
        Contact ann = newUser("Ann");
        File clip = File.createTempFile("clip", ".mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // Sixty-four zero bytes: a file named .mp4 that holds no video data.
            out.write(new byte[64]);
        }
        AddTweetActivity add = Robolectric.buildActivity(AddTweetActivity.class).setup().get();
        add.findViewById(R.id.btn_add_video).performClick();
        // The clip has no frame to draw a thumbnail from.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(clip)));
        ((EditText) add.findViewById(R.id.edt_post_content)).setText("Harbour clip");
        add.nextButton.performClick();
        assertTrue(TestServers.waitFor(add::isFinishing));
        DoTweetUserInforActivity profile = openProfile(ann);
        assertTrue(TestServers.waitFor(() -> bodies(listed(profile)).contains("Harbour clip")));
        Tweet posted = listed(profile).get(bodies(listed(profile)).indexOf("Harbour clip"));
        // The post keeps the type the app gives a video, and exactly one media item.
        assertEquals(3, posted.getType());
        assertEquals(1, posted.getMedia().size());
    }

    @Test
    public void cameraPhotoIsAttachedAfterTheScreenWasRecreated() {
        newUser("Ann");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<AddTweetActivity> controller = Robolectric.buildActivity(AddTweetActivity.class).setup();
        controller.get().findViewById(R.id.btn_open_camera).performClick();
        Intent capture = shadowOf(controller.get()).getNextStartedActivity();
        // The system recreates the screen while the camera app is in front.
        AddTweetActivity add = controller.recreate().get();
        // The capture result goes to the recreated instance, not the one that started the camera,
        // yet the photo still appears in its attachment list.
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(1, ((RecyclerView) add.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void detailOpenedWithoutAPostShowsAnEmptyScreen() {
        newUser("Ann");
        // Opened with no "tweet" extra at all; the screen must not close itself.
        DoTweetDetailActivity detail = Robolectric.buildActivity(DoTweetDetailActivity.class).setup().get();
        assertFalse(detail.isFinishing());
    }

    @Test
    public void profileTabsLoadEachFurtherPageOnce() {
        Contact ann = popularUser("Ann", 21, 21);
        // The activity is only created here, so the echoing listener below is attached before the
        // first layout reports any scroll.
        ActivityController<DoTweetUserInforActivity> controller = Robolectric.buildActivity(DoTweetUserInforActivity.class,
                new Intent(app, DoTweetUserInforActivity.class).putExtra("user", profileOf(ann))).create();
        DoTweetUserInforActivity profile = controller.get();
        RecyclerView list = profile.findViewById(R.id.recyclerview);
        // The profile's scroll view shows the whole list; a layout that shows new rows tells the scroll listeners.
        echoScrolls(list);
        controller.start().resume().visible();
        assertTrue(TestServers.waitFor(() -> listed(profile).size() >= 21));
        // Waits for any extra page loads triggered by the echoed scrolls, so the exact checks
        // below see the final list.
        settle();
        assertEquals(21, listed(profile).size());
        assertEquals(21, new HashSet<>(bodies(listed(profile))).size());

        profile.findViewById(R.id.tv_tab_follower).performClick();
        scrollToEnd(list);
        assertTrue(TestServers.waitFor(() -> list.getAdapter().getItemCount() == 21));
    }
}
