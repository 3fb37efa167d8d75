/*
 * Robolectric tests cover friends, friend requests, blocking, profiles, contact invites and people
 * nearby against the local test servers, using user names made unique per run by a random tag.
 * Before each test, TestState is reset, the servers are started and ElneTecApplication's friend,
 * blocked, request and sent id sets are emptied. After each test, both the app's XMPP client and
 * any second Smack connection are closed. Helpers sign a user in to XMPP, open a profile from a
 * Contact or an Intent, press the positive button of the latest dialog and tap a swipe-menu
 * button. AddressBook is registered under the contacts authority so the invite screen reads its
 * rows.
 */
package com.elnetec.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.TestState;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.f.ContactItem;
import com.elnetec.main.ChatUsers;
import com.elnetec.model.Contact;
import com.elnetec.model.Language;
import com.elnetec.model.Tweet;
import com.elnetec.models.SearchConfig;
import com.elnetec.presentation.adapter.TweetAdapter;
import com.elnetec.screens.fragments.InviteFragment;
import com.elnetec.tasks.UpdateLocationTask;
import com.elnetec.utils.JidUtils;
import com.elnetec.xmpp.XmppClient;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/** Issue 7: friends, requests, blocking, profiles, invites and people nearby. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * nextInt(89999) gives 0 to 89998, so the tag is a five-digit number from 10000 to 99998;
     * adding it to names keeps registrations from clashing with users left by earlier runs.
     */
    private final String tag = String.valueOf(10000 + new Random().nextInt(89999));
    /**
     * A second connection for a user already signed in on the app; set only by the friend-request
     * test and closed in tearDown.
     */
    private XMPPTCPConnection peer;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestServers.start();
        // These id sets are static, so entries left by one test could otherwise be seen by the
        // next one.
        for (java.util.Set<String> ids : java.util.Arrays.asList(ElneTecApplication.friendIds,
                ElneTecApplication.blockedIds, ElneTecApplication.requestIds, ElneTecApplication.sentIds)) {
            ids.clear();
        }
    }

    @After
    public void tearDown() {
        XmppClient.getInstance(app).disconnect();
        if (peer != null) {
            peer.disconnect();
        }
    }

    /**
     * Drops any current session first, so switching from one user to another on the same client
     * starts a fresh login.
     */
    private void connectAs(Contact user) {
        XmppClient manager = XmppClient.getInstance(app);
        manager.disconnect();
        manager.connect(user.getUserId(), ChatUsers.PASSWORD);
        assertTrue("not signed in to XMPP", TestServers.waitFor(manager::isConnected));
    }

    /**
     * Copies just the id, the JID built from the id, and the name, which is what a profile screen
     * is given when opened from a list.
     */
    private static Contact contactOf(Contact user) {
        Contact contact = new Contact();
        contact.setUserId(user.getUserId());
        contact.setJid(JidUtils.toJid(user.getUserId()));
        contact.setName(user.getName());
        return contact;
    }

    private UserInforActivity openProfile(Intent intent) {
        return Robolectric.buildActivity(UserInforActivity.class, intent).setup().get();
    }

    private UserInforActivity openProfile(Contact user) {
        return openProfile(new Intent(app, UserInforActivity.class).putExtra("user", contactOf(user)));
    }

    /**
     * Confirms the latest dialog, then calls waitFor with a condition that already holds, so it
     * returns on its first check.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServers.waitFor(() -> true);
    }

    /** Taps the index-th button of the swipe menu of the first row. */
    private static void swipeMenu(ListView list, int index) {
        // getView with a null convertView builds the first row afresh; its second child holds the
        // swipe buttons, in the order the callers rely on: 0 accepts or unblocks, 1 blocks.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        ((ViewGroup) row.getChildAt(1)).getChildAt(index).performClick();
    }

    @Test
    public void friendRequestFoundSentAndAcceptedInPendingRequests() throws Exception {
        // Bob only registers, while Ann becomes the signed-in user; the search for "bob" plus the
        // tag must find exactly one match.
        Contact bob = ChatUsers.register("Bob" + tag);
        Contact ann = FeedTest.newUser("Ann" + tag);
        connectAs(ann);

        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        EditText search = add.findViewById(R.id.edt_search);
        search.setText("bob" + tag);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = add.findViewById(R.id.list_contacts);
        assertTrue(TestServers.waitFor(() -> found.getCount() == 1));
        found.performItemClick(null, 0, 0);
        UserInforActivity bobSeenByAnn = openProfile(shadowOf(add).getNextStartedActivity());
        bobSeenByAnn.findViewById(R.id.layout_send_friend_request).performClick();
        // Sending the request must record Bob's id in sentIds at once.
        assertTrue(ElneTecApplication.sentIds.contains(bob.getUserId()));

        // Ann stays online on another device while Bob answers on this phone.
        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName(JidUtils.DOMAIN)
                .setHost("127.0.0.1").setPort(5222).setResource("tablet")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        // Ann's extra session on resource "tablet" keeps her online after the app switches to Bob,
        // so her roster can show Bob's answer.
        peer.connect();
        peer.login(ann.getUserId(), ChatUsers.PASSWORD);
        Roster annRoster = Roster.getInstanceFor(peer);

        // Bob is stored locally and signed in, then connected, so the app acts as Bob's phone and
        // his incoming requests reach requestIds.
        ContactStore.getInstance(app).save(bob);
        FeedTest.signIn(bob);
        connectAs(bob);
        assertTrue(TestServers.waitFor(() -> ElneTecApplication.requestIds.contains(ann.getUserId())));
        PendingRequestActivity pending = Robolectric.buildActivity(PendingRequestActivity.class).setup().get();
        ListView requests = pending.findViewById(R.id.list_contacts);
        assertTrue(TestServers.waitFor(() -> requests.getCount() == 1));
        // Button 0 of the request's swipe menu accepts it, which must add Ann to friendIds.
        swipeMenu(requests, 0);

        assertTrue(ElneTecApplication.friendIds.contains(ann.getUserId()));
        String bobJid = JidUtils.toJid(bob.getUserId());
        assertTrue("Bob is not Ann's contact", TestServers.waitFor(() -> {
            RosterEntry entry = annRoster.getEntry(bobJid);
            // An entry of type none or from would mean Ann gets no presence from Bob; only to or
            // both shows the acceptance reached her roster.
            return entry != null && entry.getType() != RosterPacket.ItemType.none && entry.getType() != RosterPacket.ItemType.from;
        }));
    }

    @Test
    public void blockedUserIsListedAndUnblocked() {
        Contact bob = ChatUsers.register("Bob" + tag);
        Contact ann = FeedTest.newUser("Ann" + tag);
        connectAs(ann);

        UserInforActivity profile = openProfile(bob);
        ((View) profile.findViewById(R.id.img_block).getParent()).performClick();
        confirm();
        assertTrue(ElneTecApplication.blockedIds.contains(bob.getUserId()));

        BlockedContactsActivity blocked = Robolectric.buildActivity(BlockedContactsActivity.class).setup().get();
        ListView list = blocked.findViewById(R.id.list_contacts);
        assertTrue(TestServers.waitFor(() -> list.getCount() == 1));
        // On this list, swipe button 0 unblocks after confirmation; the id must leave blockedIds
        // and the row must leave the list.
        swipeMenu(list, 0);
        confirm();
        assertFalse(ElneTecApplication.blockedIds.contains(bob.getUserId()));
        assertTrue(TestServers.waitFor(() -> list.getCount() == 0));
    }

    @Test
    public void blockedUsersAreStillListedAfterARestart() {
        Contact bob = ChatUsers.register("Bob" + tag);
        Contact cid = ChatUsers.register("Cid" + tag);
        Contact ann = FeedTest.newUser("Ann" + tag);
        connectAs(ann);
        for (Contact user : java.util.Arrays.asList(bob, cid)) {
            ((View) openProfile(user).findViewById(R.id.img_block).getParent()).performClick();
            confirm();
        }
        // Disconnecting and clearing the in-memory set means the two blocks can only come back
        // from the server when Ann signs in again.
        XmppClient.getInstance(app).disconnect();
        ElneTecApplication.blockedIds.clear();

        connectAs(ann);
        BlockedContactsActivity blocked = Robolectric.buildActivity(BlockedContactsActivity.class).setup().get();
        ListView list = blocked.findViewById(R.id.list_contacts);
        assertTrue(TestServers.waitFor(() -> list.getCount() == 2));
    }

    @Test
    public void profileShowsUserAndFollowerCountAfterFollow() {
        Contact bob = ChatUsers.register("Bob" + tag);
        FeedTest.newUser("Ann" + tag);

        UserInforActivity first = openProfile(bob);
        TextView followers = first.findViewById(R.id.tv_tab_follower);
        // The follower tab text starts with the count, so "0 " becomes "1 " once Ann's follow goes
        // through.
        assertTrue(TestServers.waitFor(() -> followers.getText().toString().startsWith("0 ")));
        first.findViewById(R.id.btn_action).performClick();
        assertTrue(TestServers.waitFor(() -> followers.getText().toString().startsWith("1 ")));

        UserInforActivity again = openProfile(bob);
        TextView count = again.findViewById(R.id.tv_tab_follower);
        // A second profile screen must load the saved count and show the button as following, with
        // the full name built as the first name plus " Test".
        assertTrue(TestServers.waitFor(() -> count.getText().toString().equals("1 " + app.getString(R.string.txt_follower))));
        assertEquals("Bob" + tag + " Test", ((TextView) again.findViewById(R.id.tv_username)).getText().toString());
        assertEquals(app.getString(R.string.txt_following), ((TextView) again.findViewById(R.id.tv_btn_action)).getText().toString());
    }

    /** The phone's address book: contacts with one number each, as the contacts and phones tables. */
    public static class AddressBook extends ContentProvider {
        final MatrixCursor people = new MatrixCursor(new String[]{"_id", "display_name", "data1"});

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor out = new MatrixCursor(projection);
            for (people.moveToFirst(); !people.isAfterLast(); people.moveToNext()) {
                // When selection args are given, only the row whose _id equals the first arg is
                // returned, as a lookup of one contact's phones does.
                if (args == null || people.getString(0).equals(args[0])) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = people.getString(people.getColumnIndexOrThrow(projection[i]));
                    }
                    out.addRow(row);
                }
            }
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void inviteListsDeviceContactsAndTextsOne() {
        AddressBook book = new AddressBook();
        book.people.addRow(new Object[]{"1", "Carla", "+31612345678"});
        book.people.addRow(new Object[]{"2", "Dirk", "+31698765432"});
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, book);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Contact ann = FeedTest.newUser("Ann" + tag);

        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ListView list = invite.findViewById(R.id.list_contacts);
        // Sections C and D, each with its contact.
        assertTrue(TestServers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
        // Headers sit at positions 0 and 2, so the two contacts are at 1 and 3.
        assertEquals("Carla", ((ContactItem) list.getAdapter().getItem(1)).getName());
        assertEquals("Dirk", ((ContactItem) list.getAdapter().getItem(3)).getName());
        ((EditText) invite.findViewById(R.id.edt_search)).setText("Dirk");
        // With the search set to "Dirk", sending the invite must first ask for a language and then
        // text only Dirk's number.
        invite.nextButton.performClick();
        Intent[] started = new Intent[1];
        assertTrue(TestServers.waitFor(() -> (started[0] = shadowOf(invite).getNextStartedActivity()) != null));
        Intent chooser = started[0];
        assertEquals(ChooseLanguageActivity.class.getName(), chooser.getComponent().getClassName());
        Language english = ElneTecApplication.languages.stream().filter(l -> "en".equals(l.getCode())).findFirst().get();
        // The English entry is taken from the app's loaded language list and returned as the
        // picker's result under selected_item.
        shadowOf(invite).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("selected_item", english));

        assertTrue(TestServers.waitFor(() -> (started[0] = shadowOf(invite).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_SENDTO, started[0].getAction());
        // The SMS goes to Dirk's number from the address book, and its body must contain the
        // inviting user's name.
        assertEquals("smsto:+31698765432", started[0].getDataString());
        assertTrue(started[0].getStringExtra("sms_body").contains("Ann" + tag));
    }

    /**
     * Posts the user's own names plus a gender straight to the backend with their token, expecting
     * HTTP 200.
     */
    private static void setGender(Contact user, String gender) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServers.BACKEND_PORT
                + "/api/users/update-profile").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Bearer " + user.getToken());
        http.getOutputStream().write(new JSONObject().put("first_name", user.getFirstName()).put("last_name", user.getLastName())
                .put("gender", gender).toString().getBytes("UTF-8"));
        assertEquals(200, http.getResponseCode());
    }

    /**
     * Signs the user in and stores their position through UpdateLocationTask, run to completion by
     * ChatUsers.run.
     */
    private void placeAt(Contact user, double lat, double lng) {
        FeedTest.signIn(user);
        ChatUsers.run(cb -> new UpdateLocationTask(app, cb, String.valueOf(lat), String.valueOf(lng), 18, 99,
                SearchConfig.Gender.Other, SearchConfig.Gender.Other).execute());
    }

    @Test
    public void nearbyListsUsersInRangeAndFilterNarrowsThem() throws Exception {
        Contact cleo = ChatUsers.register("Cleo" + tag);
        Contact dirk = ChatUsers.register("Dirk" + tag);
        Contact eve = ChatUsers.register("Eve" + tag);
        // Their profiles as their own phones filled them (no screen here sets a gender).
        setGender(cleo, "Female");
        setGender(dirk, "Male");
        // Cleo and Dirk are about 1 to 2 km from the 52.37, 4.89 fix set below, while Eve, at
        // 48.85, 2.35, is hundreds of km away, so only the first two count as nearby.
        placeAt(cleo, 52.38, 4.90);
        placeAt(dirk, 52.36, 4.88);
        placeAt(eve, 48.85, 2.35);
        FeedTest.newUser("Ann" + tag);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.37);
        here.setLongitude(4.89);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The people-nearby entry of the make-friends page, hosted by XMPPActionActivity.
        XMPPActionActivity host = Robolectric.buildActivity(XMPPActionActivity.class).setup().get();
        // InviteFragment is added to the host so its list exists; item 2 of that list opens the
        // nearby screen.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new InviteFragment()).commitNow();
        ((ListView) host.findViewById(R.id.list_items)).performItemClick(null, 2, 2);
        NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView list = nearby.findViewById(R.id.recyclerView);
        // Two results: Cleo and Dirk are in range, and Eve is not.
        assertTrue(TestServers.waitFor(() -> list.getAdapter().getItemCount() == 2));

        nearby.findViewById(R.id.btn_configs).performClick();
        Intent filterIntent = shadowOf(nearby).getNextStartedActivity();
        NearByFilterActivity filter = Robolectric.buildActivity(NearByFilterActivity.class, filterIntent).setup().get();
        filter.onChangeGenderSearch(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        filter.onUpdate(null);
        assertTrue(TestServers.waitFor(filter::isFinishing));
        // The filter's result is handed back to the nearby screen, which must search again and
        // change its label.
        shadowOf(nearby).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        assertTrue(TestServers.waitFor(() -> list.getAdapter().getItemCount() == 1));
        assertEquals(app.getString(R.string.txt_gender_female) + ", 18  - 99",
                ((TextView) nearby.findViewById(R.id.tv_filter)).getText().toString());
    }

    @Test
    public void emptyFriendSearchIsRefusedWithAHint() {
        FeedTest.newUser("Ann" + tag);
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        EditText search = add.findViewById(R.id.edt_search);
        // Blank text must be refused with a hint toast and no search, leaving the list empty.
        search.setText("   ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(app.getString(R.string.msg_enter_key_word_add_friend), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) add.findViewById(R.id.list_contacts)).getCount());
    }

    @Test
    public void nearbyLeftBeforeAFixStopsAskingForTheLocation() {
        FeedTest.newUser("Ann" + tag);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No fix is known yet, as when the location is slow to come.
        ActivityController<NearbyActivity> nearby = Robolectric.buildActivity(NearbyActivity.class,
                new Intent(app, NearbyActivity.class).putExtra("configs", new SearchConfig())).setup();
        // With no last known fix, the screen must ask the GPS provider for updates; the wait ends
        // once that request is registered.
        assertTrue(TestServers.waitFor(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()));

        // Leaving the screen before a fix arrives must remove its location request, so the
        // provider has none left.
        nearby.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void blockPickedOnAFriendRequestAsksToBlockAndBlocks() {
        Contact ann = ChatUsers.register("Ann" + tag);
        connectAs(FeedTest.newUser("Bob" + tag));
        ElneTecApplication.requestIds.add(ann.getUserId()); // Ann's request, as the roster reports it
        PendingRequestActivity pending = Robolectric.buildActivity(PendingRequestActivity.class).setup().get();
        ListView requests = pending.findViewById(R.id.list_contacts);
        assertTrue(TestServers.waitFor(() -> requests.getCount() == 1));
        // Button 1 on a request blocks; it must ask the block question first and only block once
        // confirmed.
        swipeMenu(requests, 1);
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.msg_confirm_block), question.getText().toString());
        confirm();
        assertTrue(ElneTecApplication.blockedIds.contains(ann.getUserId()));
    }

    @Test
    public void profileTabsLoadEachFurtherPageOnce() {
        // The expected counts of 21 suggest Ann is set up with 21 tweets and 21 followers, one
        // past the first page of about 20.
        Contact ann = FeedTest.popularUser("Ann" + tag, 21, 21);
        UserInforActivity profile = openProfile(ann);
        RecyclerView list = profile.findViewById(R.id.recyclerview);
        TweetAdapter tweets = (TweetAdapter) list.getAdapter();
        FeedTest.echoScrolls(list);
        assertTrue(TestServers.waitFor(() -> tweets.getItemCount() >= 20));
        FeedTest.scrollToEnd(list);
        FeedTest.settle();
        // Exactly 21 after scrolling to the end and settling shows the next page was added once
        // and not loaded twice.
        assertEquals(21, tweets.getItemCount());

        profile.findViewById(R.id.tv_tab_follower).performClick();
        FeedTest.scrollToEnd(list);
        // After switching to the follower tab, a scroll to the end must bring the same list to all
        // 21 followers without duplicates.
        assertTrue(TestServers.waitFor(() -> list.getAdapter().getItemCount() == 21));
    }

    @Test
    public void openProfileTakesChangesMadeWhileItShows() {
        Contact bob = ChatUsers.register("Bob" + tag);
        Contact ann = FeedTest.newUser("Ann" + tag);
        UserInforActivity bobsProfile = openProfile(bob);
        RecyclerView list = bobsProfile.findViewById(R.id.recyclerview);
        TextView followers = bobsProfile.findViewById(R.id.tv_tab_follower);
        assertTrue(TestServers.waitFor(() -> followers.getText().toString().startsWith("0 ")));
        // The followers tab is shown before the follow, so the open list must gain Ann's entry
        // without reopening the screen.
        followers.performClick();
        bobsProfile.findViewById(R.id.btn_action).performClick();
        assertTrue(TestServers.waitFor(() -> list.getAdapter().getItemCount() == 1));

        UserInforActivity own = openProfile(ann);
        TextView tweets = own.findViewById(R.id.tv_tab_tweets);
        assertTrue(TestServers.waitFor(() -> tweets.getText().toString().startsWith("0 ")));
        // A tweet posted from another screen must raise the tweet count on Ann's profile that is
        // already open.
        AddTweetActivity add = Robolectric.buildActivity(AddTweetActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.edt_post_content)).setText("Fresh");
        add.nextButton.performClick();
        assertTrue(TestServers.waitFor(() -> tweets.getText().toString().startsWith("1 ")));
    }

    @Test
    public void userWhoseIdEndsOwnIdGetsNoOwnControls() throws Exception {
        Contact ann = FeedTest.newUser("Ann" + tag);
        // Bob's number is Ann's id with its first character turned into a plus, so the two ids
        // differ only at the start; Bob must still be treated as another user.
        Contact bob = ChatUsers.register("Bob" + tag, "+" + ann.getUserId().substring(1));

        UserInforActivity profile = openProfile(bob);
        TextView followers = profile.findViewById(R.id.tv_tab_follower);
        assertTrue(TestServers.waitFor(() -> followers.getText().toString().startsWith("0 ")));
        // Bob's profile must offer Follow and hide the post button, as for any other user.
        assertEquals(app.getString(R.string.txt_follow), ((TextView) profile.findViewById(R.id.tv_btn_action)).getText().toString());
        assertEquals(View.GONE, profile.findViewById(R.id.btn_post).getVisibility());

        DoTweetUserInforActivity feedProfile = Robolectric.buildActivity(DoTweetUserInforActivity.class,
                new Intent(app, DoTweetUserInforActivity.class).putExtra("user", FeedTest.profileOf(bob))).setup().get();
        assertEquals(View.GONE, feedProfile.nextButton.getVisibility());

        Tweet tweet = Tweet.fromJson(new JSONObject().put("id", "t1").put("user_id", bob.getUserId()));
        DoTweetDetailActivity detail = Robolectric.buildActivity(DoTweetDetailActivity.class,
                new Intent(app, DoTweetDetailActivity.class).putExtra("tweet", tweet)).setup().get();
        // A tweet whose user_id is Bob's must show the chat button, which is offered only for
        // someone else's tweet.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_chat).getVisibility());
    }
}
