/*
 * Robolectric tests drive the app's tabbed main screen (MainActivity2) and its drawer screen
 * (MainActivity), several of them against chat servers that TestServers starts before each test.
 * setUp clears shared static state so each test starts from a fresh sign-up, and tearDown closes
 * every XMPP connection a test opened. openMain reproduces what sign-in leaves behind by starting
 * XMPPService by hand, because Robolectric only records the services an activity starts. Tests
 * that depend on the server pass a condition to TestServers.waitFor and assert on its result
 * instead of checking once.
 */
package com.elnetec.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.TestState;
import com.elnetec.XMPPService;
import com.elnetec.db.dao.ChatDao;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.main.ChatUsers;
import com.elnetec.model.ChatMessage;
import com.elnetec.model.Contact;
import com.elnetec.model.MenuItem2;
import com.elnetec.screens.fragments.ChatFragment;
import com.elnetec.screens.fragments.ContactsFragment;
import com.elnetec.screens.fragments.SettingsFragment;
import com.elnetec.session.SessionManager;
import com.elnetec.ui.view.BottomActionMenu;
import com.elnetec.xmpp.XmppClient;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


/** Issue 4: the chat app's main screens, their tabs and sections, and the XMPP connection. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A second, plain Smack connection that plays Bob's phone; only the contacts test sets it, and
     * JUnit makes a new test instance per test, so it is null in every other test.
     */
    private XMPPTCPConnection otherPhone;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestServers.start();
        // These id sets are static on ElneTecApplication and outlive a single test in the same
        // JVM, so friends or requests from an earlier test would otherwise leak in.
        ElneTecApplication.friendIds.clear();
        ElneTecApplication.requestIds.clear();
        ElneTecApplication.sentIds.clear();
    }

    @After
    public void tearDown() {
        // The client is fetched through getInstance, so a connection left open here would carry
        // over into the next test's sign-in.
        XmppClient.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        if (otherPhone != null) {
            otherPhone.disconnect();
        }
    }

    /** The main screen as sign-in leaves it, with XMPPService started as the screen asks. */
    private MainActivity2 openMain() {
        // setup() drives the activity through create, start and resume, which is where the screen
        // asks for its services.
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        Intent service;
        // Drains the recorded service starts until the XMPPService intent turns up; if the queue
        // runs dry first, service is null and the assertion below fails.
        while ((service = shadowOf(main).getNextStartedService()) != null
                && !XMPPService.class.getName().equals(service.getComponent().getClassName())) {
            // other services of the start
        }
        assertNotNull("XMPPService not started", service);
        // The recorded intent is replayed into a real service instance, with flags 0 and start id
        // 1, so its connect logic actually runs.
        Robolectric.buildService(XMPPService.class, service).create().startCommand(0, 1);
        return main;
    }

    private static Fragment currentTab(ViewPager pager) {
        // The cast assumes the pager's adapter is a FragmentPagerAdapter; the fragment is looked
        // up by the pager's current position.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static String nextScreen(Activity activity) {
        // Takes the next recorded activity start off the queue, so each call consumes one; null
        // covers both an empty queue and an intent without an explicit component.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void signedUpUserGetsConnectedToTheChatServer() {
        ChatUsers.signUp("Ann");
        MainActivity2 main = openMain();
        assertTrue("no XMPP sign-in",
                TestServers.waitFor(XmppClient.getInstance(main)::isConnected));
    }

    @Test
    public void signedUpUserSeesTheMainScreenTabs() {
        Contact me = ChatUsers.signUp("Ann");
        // XMPPService is not started here, so this test checks only the views and tab switching.
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The pager must hold exactly five pages.
        assertEquals(5, pager.getAdapter().getCount());
        main.findViewById(R.id.tab_contact).performClick();
        assertTrue(currentTab(pager) instanceof ContactsFragment);
        main.selectChatTab();
        assertTrue(currentTab(pager) instanceof ChatFragment);
        main.findViewById(R.id.tab_dotweet).performClick();
        // On the tab_dotweet tab the title is the signed-up user's first and last name joined by
        // one space, e.g. "Ann Test" style.
        assertEquals(me.getFirstName() + " " + me.getLastName(), main.titleView.getText().toString());

        // the next tab shows its own title alone, and its action button stands above the tab labels
        main.findViewById(R.id.tab_contact).performClick();
        assertEquals(main.getString(R.string.txt_contacts), main.titleView.getText().toString());
        assertEquals(View.GONE, main.subtitleView.getVisibility());
        // Runs pending main-thread work so layout has happened before sizes and screen positions
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The second child of the action menu holds the item views; the last of them is taken as
        // the action button.
        ViewGroup items = (ViewGroup) ((ViewGroup) main.findViewById(R.id.bottom_action_menu)).getChildAt(1);
        View button = items.getChildAt(items.getChildCount() - 1);
        int[] buttonAt = new int[2];
        int[] tabAt = new int[2];
        button.getLocationOnScreen(buttonAt);
        main.findViewById(R.id.tab_more).getLocationOnScreen(tabAt);
        // A height above zero proves the button was laid out, and its bottom edge (top y plus
        // height) must not pass the top y of the tab_more label.
        assertTrue(button.getHeight() > 0 && buttonAt[1] + button.getHeight() <= tabAt[1]);
    }

    @Test
    public void wrongChatPasswordIsRefusedAndReported() {
        Contact me = ChatUsers.signUp("Ann");
        XmppClient manager = XmppClient.getInstance(RuntimeEnvironment.getApplication());
        // A first sign-in with the right password proves the account works, so the later failure
        // can only come from the wrong password.
        manager.connect(me.getUserId(), ChatUsers.PASSWORD);
        assertTrue(TestServers.waitFor(manager::isConnected));
        manager.disconnect();

        // A copy-on-write list lets the waitFor condition read the statuses while the receiver
        // appends to them.
        List<Object> statuses = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getSerializableExtra("type"));
            }
        }, new IntentFilter(XmppClient.ACTION_CONNECTION_CHANGE));
        // The stored session password is what the service started by openMain connects with.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setPassword("wrong-password");
        openMain();
        assertTrue(TestServers.waitFor(() -> statuses.contains(XmppClient.ConnectionStatus.FAILED)));
        assertFalse(manager.isConnected());
    }

    @Test
    public void usersSeeEachOtherInContactsAfterAdding() throws Exception {
        Contact bob = ChatUsers.register("Bob");
        // Plain TCP to the local server on port 5222 with security disabled; that is why the
        // AccountManager below must be allowed sensitive operations over an insecure connection.
        otherPhone = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(XmppClient.DOMAIN).setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        otherPhone.connect();
        AccountManager accounts = AccountManager.getInstance(otherPhone);
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(bob.getUserId(), ChatUsers.PASSWORD);
        otherPhone.login(bob.getUserId(), ChatUsers.PASSWORD);
        Roster bobRoster = Roster.getInstanceFor(otherPhone);
        // Manual mode keeps Smack from answering subscription requests itself, so they reach the
        // listener below.
        bobRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        // Bob's phone accepts a friend request and asks back.
        otherPhone.addAsyncStanzaListener(stanza -> {
            Presence request = (Presence) stanza;
            if (request.getType() == Presence.Type.subscribe) {
                Presence accept = new Presence(Presence.Type.subscribed);
                accept.setTo(request.getFrom());
                otherPhone.sendStanza(accept);
                try {
                    bobRoster.createEntry(request.getFrom(), null, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, StanzaTypeFilter.PRESENCE);

        Contact ann = ChatUsers.signUp("Ann");
        MainActivity2 main = openMain();
        assertTrue(TestServers.waitFor(XmppClient.getInstance(main)::isConnected));
        // Ann opens Bob's profile (as from the friend search) and adds him.
        UserInforActivity profile = Robolectric.buildActivity(UserInforActivity.class,
                new Intent(main, UserInforActivity.class).putExtra("user", bob)).setup().get();
        // friendIds gains Bob's id only once his acceptance has come back, which the wait below
        // relies on.
        profile.findViewById(R.id.layout_send_friend_request).performClick();
        assertTrue("Bob did not accept", TestServers.waitFor(
                () -> ElneTecApplication.friendIds.contains(bob.getUserId())));

        main.findViewById(R.id.tab_contact).performClick();
        ListView list = ((ContactsFragment) currentTab(main.findViewById(R.id.viewPager))).getView()
                .findViewById(R.id.list_items);
        // The list must hold exactly one row, and that row's contact must carry Bob's user id.
        assertTrue("Bob not in Ann's contacts", TestServers.waitFor(() -> list.getCount() == 1
                && bob.getUserId().equals(((Contact) list.getItemAtPosition(0)).getUserId())));
        // Bob asked back: Ann's contacts tab shows one request.
        TextView badge = main.findViewById(R.id.tv_notification_contact);
        // Bob's return subscribe counts as one pending request; the badge's parent view must also
        // be visible, not just the text set.
        assertTrue(TestServers.waitFor(() -> "1".equals(badge.getText().toString())
                && ((View) badge.getParent()).getVisibility() == View.VISIBLE));
        String annJid = ann.getUserId() + "@" + XmppClient.DOMAIN;
        // Bob's roster entry for Ann must exist and have a subscription type other than none.
        assertTrue("Ann not in Bob's contacts", TestServers.waitFor(() -> bobRoster.getEntry(annJid) != null
                && bobRoster.getEntry(annJid).getType() != RosterPacket.ItemType.none));

        // Ann accepts Bob's request, then opens the app again: her friends come from the roster.
        PendingRequestActivity requests = Robolectric.buildActivity(PendingRequestActivity.class).setup().get();
        ListView requestList = requests.findViewById(R.id.list_contacts);
        assertTrue(TestServers.waitFor(() -> requestList.getCount() == 1));
        // Triggers the first menu action on the first pending request row, which accepts Bob.
        requests.onMenuItemClick(0, null, 0);
        // Type both means the subscription now runs in each direction.
        assertTrue(TestServers.waitFor(() -> bobRoster.getEntry(annJid).getType() == RosterPacket.ItemType.both));
        XmppClient.getInstance(main).disconnect();
        // With the connection closed and friendIds emptied, the contacts list can only be filled
        // again from the roster fetched on the next sign-in.
        ElneTecApplication.friendIds.clear();
        MainActivity2 again = openMain();
        again.findViewById(R.id.tab_contact).performClick();
        ListView friends = currentTab(again.findViewById(R.id.viewPager)).getView().findViewById(R.id.list_items);
        assertTrue("Bob not in Ann's contacts after signing in again", TestServers.waitFor(() -> {
            // The tab is clicked again on every check so the list reloads while the new roster is
            // still arriving.
            again.findViewById(R.id.tab_contact).performClick();
            return friends.getCount() == 1;
        }));
    }

    @Test
    public void tabsAndActionMenuOpenSearchInviteAndNewGroup() {
        ChatUsers.signUp("Ann");
        MainActivity2 main = openMain();
        // Drops activities started while the screen opened, so nextScreen sees only the ones the
        // clicks below start.
        shadowOf(main).clearNextStartedActivities();

        main.findViewById(R.id.tab_contact).performClick();
        BottomActionMenu menu = main.findViewById(R.id.bottom_action_menu);
        // On the contacts tab, the action item with id 2 must open InviteActivity.
        findTagged(menu, 2).performClick();
        assertEquals(InviteActivity.class.getName(), nextScreen(main));

        main.findViewById(R.id.tab_group_chat).performClick();
        main.nextButton.performClick();
        assertEquals(CreateGroupChatActivity.class.getName(), nextScreen(main));

        main.findViewById(R.id.tab_more).performClick();
        ListView entries = currentTab(main.findViewById(R.id.viewPager)).getView().findViewById(R.id.list_items);
        // Position 1 and id 1 select the second entry of the tab_more list, which starts the
        // friend search.
        entries.performItemClick(null, 1, 1);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchFriendActivity.class.getName(), search.getComponent().getClassName());
        // the friend picked there opens the chat with him
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("user", "bob"));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("user"));
    }

    @Test
    public void chatsTabListsEveryConversationNewestFirst() {
        Contact ann = ChatUsers.signUp("Ann");
        Context app = RuntimeEnvironment.getApplication();
        ChatDao store = ChatDao.getInstance(app);
        // Entry 0 is Cat writing to Ann and entry 1 is Ann writing to Dan, so both incoming and
        // outgoing messages count as conversations.
        String[][] talks = {{"Cat", "hi Ann"}, {"Dan", "see you"}};
        for (int i = 0; i < talks.length; i++) {
            Contact other = ChatUsers.register(talks[i][0]); // a new install: no profile stored
            ChatMessage message = new ChatMessage();
            message.setId("m" + i);
            message.setSender(i == 0 ? other.getUserId() : ann.getUserId());
            message.setRecipient(i == 0 ? ann.getUserId() : other.getUserId());
            message.setBody(talks[i][1]);
            // Timestamps 1000 and 1001 make Dan's conversation the newer one, so it must be the
            // first row.
            message.setTimestamp(1000 + i);
            store.save(message);
        }
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        main.findViewById(R.id.tab_chat).performClick();
        ListView list = currentTab(main.findViewById(R.id.viewPager)).getView().findViewById(R.id.list_items);
        // The row count is right at once; the row text below is waited for because its contents
        // are not all there on the first layout.
        assertEquals(2, list.getCount());
        assertTrue("rows: " + list.getItemAtPosition(0), TestServers.waitFor(
                () -> "Dan Test\nsee you".equals(list.getItemAtPosition(0).toString())));
        assertEquals("Cat Test\nhi Ann", list.getItemAtPosition(1).toString());
    }

    /** The item view of the bottom action menu whose action has this id. */
    private static View findTagged(View view, int actionId) {
        // Searches depth-first and returns the first view whose tag is an ActionItem with the
        // given id, or null when no view in the tree matches.
        if (view.getTag() instanceof BottomActionMenu.ActionItem
                && ((BottomActionMenu.ActionItem) view.getTag()).getActionId() == actionId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) view).getChildAt(i), actionId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void drawerScreenOpensAndSwitchesSections() {
        ChatUsers.signUp("Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.list_menu);
        int settings = -1;
        // Leaves settings at -1 when no row has the settings id; if several do, the last one wins.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem2) menu.getAdapter().getItem(i)).getId() == R.id.menu_settings) {
                settings = i;
            }
        }
        // The row's tap closes the drawer; Robolectric runs no drawer animation, so the closed
        // event the drawer would send is delivered here.
        menu.getAdapter().getView(settings, null, menu).performClick();
        main.onDrawerClosed(main.findViewById(R.id.layout_slide_menu));
        // Runs the pending work started by the drawer-closed event so the settings fragment is in
        // frame_main when it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_main) instanceof SettingsFragment);
    }

    @Test
    public void drawerScreenOpensWithoutAStoredUserRecord() {
        ChatUsers.signUp("Ann");
        // With the stored contacts cleared, the screen must neither finish nor come up with an
        // empty menu.
        ContactStore.getInstance(RuntimeEnvironment.getApplication()).clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertTrue(((ListView) main.findViewById(R.id.list_menu)).getAdapter().getCount() > 0);
    }

    @Test
    public void actionMenuTellsItsListenerWhenItHasExpandedAndCollapsed() {
        ChatUsers.signUp("Ann");
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        BottomActionMenu menu = main.findViewById(R.id.bottom_action_menu);
        List<String> told = new CopyOnWriteArrayList<>();
        menu.setStateChangeListener(new BottomActionMenu.OnStateChangeListener() {
            @Override
            public void onMenuExpanded() {
                told.add("expanded");
            }

            @Override
            public void onMenuCollapsed() {
                told.add("collapsed");
            }
        });
        menu.toggleMenu();
        // Advancing the main looper one second lets the menu's state change finish before the next
        // toggle.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        menu.toggleMenu();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Exactly one expanded and then one collapsed call, in that order, with no repeats.
        assertEquals(List.of("expanded", "collapsed"), told);
    }
}
