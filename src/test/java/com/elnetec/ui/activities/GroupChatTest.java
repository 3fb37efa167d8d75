package com.elnetec.ui.activities;

import com.elnetec.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.db.dao.GroupChatDao;
import com.elnetec.db.dao.RoomDao;
import com.elnetec.main.ChatUsers;
import com.elnetec.model.ChatMessage;
import com.elnetec.model.ChatRoom;
import com.elnetec.model.Contact;
import com.elnetec.utils.JidUtils;
import com.elnetec.view.adapter.ContactAdapter;
import com.elnetec.xmpp.XmppClient;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Issue 6: group chats on prosody's MUC service. The app (one XMPP connection per process) is one
 * user; the other members are the test's own plain Smack clients.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    /**
     * The XMPP service name; bare user addresses are built as id@DOMAIN when membership is granted
     * or revoked.
     */
    private static final String DOMAIN = "messenger.example";

    /** Another user, on another phone: a backend account and its own XMPP client. */
    private static final class Peer {
        /**
         * The backend account; its user id doubles as the XMPP username and the MUC nickname.
         */
        final Contact user;
        final XMPPTCPConnection xmpp;
        /**
         * The room addresses of received invitations.
         */
        final List<String> invites = new CopyOnWriteArrayList<>();
        /**
         * Every groupchat stanza received. Both lists are copy-on-write because Smack listeners
         * add to them on their own threads while the test thread reads.
         */
        final List<Message> inbox = new CopyOnWriteArrayList<>();

        Peer(Contact user, XMPPTCPConnection xmpp) {
            this.user = user;
            this.xmpp = xmpp;
        }

        String id() {
            return user.getUserId();
        }

        /**
         * The room lives at roomId@CONFERENCE_DOMAIN, the same address the app's rooms use.
         */
        MultiUserChat room(String roomId) {
            return MultiUserChatManager.getInstanceFor(xmpp).getMultiUserChat(roomId + "@" + ChatRoom.CONFERENCE_DOMAIN);
        }

        /**
         * Matches on the body only; a stanza without a body never matches, since equals(null) is
         * false.
         */
        boolean got(String body) {
            return inbox.stream().anyMatch(m -> body.equals(m.getBody()));
        }
    }

    /**
     * Every peer made in a test, kept so tearDown can disconnect them all.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestServers.start();
    }

    @After
    public void tearDown() {
        peers.forEach(p -> p.xmpp.disconnect());
    }

    private Peer peer(String name) throws Exception {
        Contact user = ChatUsers.register(name);
        // Plain TCP with TLS disabled, on the local server's default client port, with resource
        // "peer".
        XMPPTCPConnection xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName(DOMAIN)
                .setHost("127.0.0.1").setPort(5222).setResource("peer")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        xmpp.connect();
        AccountManager accounts = AccountManager.getInstance(xmpp);
        // Smack refuses to create an account over an unencrypted connection unless this is
        // allowed.
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(user.getUserId(), ChatUsers.PASSWORD);
        xmpp.login(user.getUserId(), ChatUsers.PASSWORD);
        Peer peer = new Peer(user, xmpp);
        // The listeners are registered before any room exists, so invitations and messages sent
        // later are never missed.
        MultiUserChatManager.getInstanceFor(xmpp).addInvitationListener(
                (conn, room, inviter, reason, password, message) -> peer.invites.add(room.getRoom()));
        // Only groupchat messages pass the filter, so the cast to Message always holds.
        xmpp.addAsyncStanzaListener(s -> peer.inbox.add((Message) s), MessageTypeFilter.GROUPCHAT);
        peers.add(peer);
        return peer;
    }

    /** The app's user, signed up and connected to XMPP as XMPPService connects. */
    private static Contact signIn(String name) {
        Contact me = ChatUsers.signUp(name);
        ElneTecApplication.resetOwnContact();
        XmppClient manager = XmppClient.getInstance(RuntimeEnvironment.getApplication());
        manager.disconnect();
        manager.connect(me.getUserId(), ChatUsers.PASSWORD);
        assertTrue("not signed in to XMPP", TestServers.waitFor(manager::isConnected));
        return me;
    }

    /** The intent as another activity gets it: parcelled, so its extras are copies (as on a phone). */
    private static Intent delivered(Intent intent) {
        // Writes the intent and rewinds to position 0 before reading it back. The parcel is
        // recycled even if reading fails.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Picks the peers in the member picker and returns its result. */
    private static Intent pick(AddMemberToGroupActivity picker, Peer... members) {
        ListView list = picker.findViewById(R.id.list_contacts);
        for (Peer p : members) {
            // The contact list loads asynchronously, so each peer's row is awaited before it is
            // tapped.
            assertTrue(p.id() + " not offered", TestServers.waitFor(() -> row(list, p) >= 0));
            ContactAdapter adapter = (ContactAdapter) list.getAdapter();
            // A fresh row view from getView is clicked, which toggles that contact's selection.
            adapter.getView(row(list, p), null, list).performClick();
        }
        picker.nextButton.performClick();
        assertTrue(TestServers.waitFor(picker::isFinishing));
        // The result is parcelled like the request was, so the creating screen gets copies and not
        // the picker's own objects.
        return delivered(shadowOf(picker).getResultIntent());
    }

    /**
     * Finds a peer by the username part of each contact's JID; contacts without a JID are skipped,
     * and -1 means not listed yet.
     */
    private static int row(ListView list, Peer p) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Contact c = (Contact) list.getAdapter().getItem(i);
            if (c.getJid() != null && p.id().equals(JidUtils.getUsername(c.getJid()))) {
                return i;
            }
        }
        return -1;
    }

    /** Creates a group with the peers (friends of the app's user) through the create screen; returns its chat screen. */
    private static GroupChatActivity createGroup(String name, Peer... members) {
        for (Peer p : members) {
            ElneTecApplication.friendIds.add(p.id()); // the friend set that an accepted request fills
        }
        CreateGroupChatActivity create = Robolectric.buildActivity(CreateGroupChatActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.edt_groupname)).setText(name);
        create.onAddMember(null);
        Intent pickIntent = shadowOf(create).getNextStartedActivity();
        AddMemberToGroupActivity picker = Robolectric.buildActivity(AddMemberToGroupActivity.class, delivered(pickIntent)).setup().get();
        shadowOf(create).receiveResult(pickIntent, Activity.RESULT_OK, pick(picker, members));
        create.nextButton.performClick();
        // peek leaves the started intent in place so the next line can take it and open the chat
        // screen from it.
        assertTrue("no group chat opened", TestServers.waitFor(() -> shadowOf(create).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(GroupChatActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
    }

    /** A members-only room "Trip" that the peer creates on the server for these users; this phone stores it. */
    private static ChatRoom tripOwnedBy(Peer owner, String... memberIds) throws Exception {
        ChatRoom room = new ChatRoom();
        // A random 8-character suffix keeps room ids unique across tests, for example
        // trip-1a2b3c4d.
        room.setId("trip-" + UUID.randomUUID().toString().substring(0, 8));
        room.setName("Trip");
        MultiUserChat muc = owner.room(room.getId());
        muc.create(owner.id());
        // An empty submit form accepts the room's default configuration and unlocks the new room.
        muc.sendConfigurationForm(new Form(DataForm.Type.submit));
        for (String id : memberIds) {
            muc.grantMembership(id + "@" + DOMAIN);
        }
        // The room is stored on this device only; the app never created it.
        RoomDao.getInstance(RuntimeEnvironment.getApplication()).insert(room, 0);
        return room;
    }

    private static ChatRoom room(GroupChatActivity chat) {
        return (ChatRoom) chat.getIntent().getSerializableExtra("room");
    }

    private static List<ChatMessage> shown(GroupChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.message_list);
        return ((BaseChatActivity.MessageAdapter) list.getAdapter()).getMessages();
    }

    private static boolean shows(GroupChatActivity chat, String body) {
        return shown(chat).stream().anyMatch(m -> body.equals(m.getBody()));
    }

    private static void type(GroupChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        chat.findViewById(R.id.btn_chat_send).performClick();
    }

    /** The participant strip of the chat screen. */
    private static boolean lists(GroupChatActivity chat, String userId) {
        // False while memberJids is still null, that is before the strip has loaded. Owners count
        // as listed too.
        return chat.memberJids != null && (chat.memberJids.contains(userId) || chat.ownerJids.contains(userId));
    }

    @Test
    public void createdGroupReachesAllThreeMembers() throws Exception {
        Contact ann = signIn("Ann");
        Peer bea = peer("Bea");
        Peer cid = peer("Cid");
        GroupChatActivity chat = createGroup("Trip", bea, cid);

        ChatRoom room = room(chat);
        // The room is stored under the name typed on the create screen.
        assertEquals("Trip", RoomDao.getInstance(chat).findRoom(room.getId()).getName());
        for (Peer p : List.of(bea, cid)) {
            assertTrue(p.id() + " got no invitation", TestServers.waitFor(() -> p.invites.contains(room.getRoomJid())));
            // Joining after the invitation proves that membership was granted.
            p.room(room.getId()).join(p.id()); // members-only: only a member gets in
        }
        assertTrue("owner's strip: " + chat.memberJids, TestServers.waitFor(
                () -> lists(chat, ann.getUserId()) && lists(chat, bea.id()) && lists(chat, cid.id())));
    }

    @Test
    public void groupMessagesTravelAreReadAndStayInHistory() throws Exception {
        Peer ann = peer("Ann");
        Contact bob = signIn("Bob");
        ChatRoom room = tripOwnedBy(ann, bob.getUserId());
        MultiUserChat annRoom = ann.room(room.getId());

        Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class).putExtra("room", room);
        GroupChatActivity chat;
        // The join waits (on XmppClient's lock, as on a slow network) while a participant's
        // arrival is reported before the strip has loaded.
        synchronized (XmppClient.getInstance(RuntimeEnvironment.getApplication())) {
            chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
            // Ann's arrival is reported as her full occupant address, room JID plus her nickname.
            chat.joined(room.getRoomJid() + "/" + ann.id());
        }
        assertTrue("Bob never entered", TestServers.waitFor(() -> lists(chat, bob.getUserId())
                && annRoom.getOccupants().contains(room.getRoomJid() + "/" + bob.getUserId())));

        annRoom.sendMessage("hello group");
        assertTrue("Bob's screen shows " + shown(chat), TestServers.waitFor(() -> shows(chat, "hello group")));
        // The read marker is any groupchat stanza carrying a read element in urn:xmpp:delivery.
        assertTrue("no read marker reached Ann", TestServers.waitFor(() -> ann.inbox.stream()
                .anyMatch(m -> m.getExtension("read", "urn:xmpp:delivery") != null)));

        type(chat, "hi Ann");
        assertTrue("Ann got nothing", TestServers.waitFor(() -> ann.got("hi Ann")));
        // Bob's copy is stored when the room echoes it: before the burst below.
        assertTrue(TestServers.waitFor(() -> shows(chat, "hi Ann")));

        // A burst stored in the same millisecond comes back in arrival order (newest first).
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++) {
            // Three messages share one timestamp; their ids are unique per room so none replaces
            // another.
            ChatMessage step = new ChatMessage();
            step.setId("step-" + i + "-" + room.getId());
            step.setSender(ann.id());
            step.setBody("step " + i);
            step.setTimestamp(now);
            GroupChatDao.getInstance(chat).save(room.getId(), step);
        }
        GroupChatActivity reopened = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        assertTrue("history shows " + shown(reopened),
                TestServers.waitFor(() -> shows(reopened, "hello group") && shows(reopened, "hi Ann")));
        List<String> bodies = new ArrayList<>();
        shown(reopened).forEach(m -> bodies.add(m.getBody()));
        // The three most recent entries come back newest first: step 3, step 2, step 1.
        assertEquals(List.of("step 3", "step 2", "step 1"), bodies.subList(0, 3));
    }

    @Test
    public void deletedGroupMessageStaysGoneAfterReopening() throws Exception {
        signIn("Ann");
        Peer bea = peer("Bea");
        GroupChatActivity chat = createGroup("Trip", bea);
        type(chat, "oops");
        assertTrue(TestServers.waitFor(() -> shows(chat, "oops")));
        ChatMessage oops = shown(chat).stream().filter(m -> "oops".equals(m.getBody())).findFirst().get();
        // The row is built and bound as on screen, so its long-click handler opens the delete
        // dialog.
        ChatUsers.row(chat.findViewById(R.id.message_list), oops).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestServers.waitFor(() -> !shows(chat, "oops")));

        GroupChatActivity reopened = Robolectric.buildActivity(GroupChatActivity.class, chat.getIntent()).setup().get();
        // Idling the main looper lets the history load finish, so the absence checked below is
        // real and not merely a screen that has not loaded yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse("history shows " + shown(reopened), shows(reopened, "oops"));

        // Bea deletes hers in the room: it leaves Ann's screen and the group's store.
        MultiUserChat beaRoom = bea.room(room(chat).getId());
        beaRoom.join(bea.id());
        Message bye = beaRoom.createMessage();
        bye.setBody("bye");
        beaRoom.sendMessage(bye);
        assertTrue(TestServers.waitFor(() -> shows(reopened, "bye")));
        Message delete = beaRoom.createMessage();
        // The delete notice names the earlier message by its stanza id through a message-id
        // attribute.
        delete.addExtension(StandardExtensionElement.builder("delete", "urn:xmpp:delivery")
                .addAttribute("message-id", bye.getStanzaId()).build());
        beaRoom.sendMessage(delete);
        assertTrue(TestServers.waitFor(() -> !shows(reopened, "bye") && GroupChatDao.getInstance(chat)
                .getMessages(room(chat).getId()).stream().noneMatch(m -> "bye".equals(m.getBody()))));
    }

    @Test
    public void memberAddedLaterGetsTheNextMessage() throws Exception {
        signIn("Ann");
        Peer bea = peer("Bea");
        Peer dan = peer("Dan");
        GroupChatActivity chat = createGroup("Trip", bea);
        ChatRoom room = room(chat);
        assertTrue(TestServers.waitFor(() -> lists(chat, bea.id())));

        // Dan must be in the friend set, or the picker does not offer him.
        ElneTecApplication.friendIds.add(dan.id());
        CreateGroupChatActivity info = Robolectric.buildActivity(CreateGroupChatActivity.class,
                new Intent(chat, CreateGroupChatActivity.class).putExtra("room", room)).setup().get();
        RecyclerView members = info.findViewById(R.id.list_members);
        // Ann and Bea make two members before Dan is added.
        assertTrue(TestServers.waitFor(() -> members.getAdapter().getItemCount() == 2));
        info.onAddMember(null);
        Intent add = delivered(shadowOf(info).getNextStartedActivity());
        Intent result = pick(Robolectric.buildActivity(AddMemberToGroupActivity.class, add).setup().get(), dan);
        // The picker's result lists the picked ids under "users".
        assertTrue(((List<?>) result.getSerializableExtra("users")).contains(dan.id()));

        assertTrue("Dan got no invitation", TestServers.waitFor(() -> dan.invites.contains(room.getRoomJid())));
        dan.room(room.getId()).join(dan.id());
        type(chat, "welcome Dan");
        assertTrue("Dan got nothing", TestServers.waitFor(() -> dan.got("welcome Dan")));
    }

    @Test
    public void memberWhoLeavesShowsOnOwnersScreenAndRemovalDropsHim() throws Exception {
        signIn("Ann");
        Peer bea = peer("Bea");
        GroupChatActivity chat = createGroup("Trip", bea);
        ChatRoom room = room(chat);
        MultiUserChat beaRoom = bea.room(room.getId());
        beaRoom.join(bea.id());
        assertTrue(TestServers.waitFor(() -> lists(chat, bea.id())));

        // Bea leaves as the app's leaveGroup does: a type-6 notice, then out of the room.
        Message leave = beaRoom.createMessage();
        // The notice body is JSON naming the user, and the shown text is built from those names:
        // "Bea Test left the group".
        leave.setBody("{\"username_xmpp\":\"" + bea.id() + "\",\"firstname\":\"Bea\",\"lastname\":\"Test\"}");
        leave.addExtension(StandardExtensionElement.builder("message-type", "urn:xmpp:translate").setText("6").build());
        beaRoom.sendMessage(leave);
        beaRoom.leave();
        assertTrue("no leave notice on Ann's screen", TestServers.waitFor(
                () -> shown(chat).stream().anyMatch(m -> m.getType() == 6 && bea.id().equals(m.getSender()))));
        assertEquals("Bea Test left the group", notice(chat, 6));

        // Ann, the owner, removes her from the group's info screen.
        Intent info = new Intent(chat, CreateGroupChatActivity.class).putExtra("room", room);
        CreateGroupChatActivity group = Robolectric.buildActivity(CreateGroupChatActivity.class, info).setup().get();
        RecyclerView members = group.findViewById(R.id.list_members);
        // The cache entry for Bea is awaited as well, so her row is fully loaded before it is
        // used.
        assertTrue(TestServers.waitFor(() -> members.getAdapter().getItemCount() == 2
                && ElneTecApplication.accountCache.containsKey(bea.id())));
        int row = ((com.elnetec.widget.adapter.MemberListAdapter) members.getAdapter()).getMembers().indexOf(bea.id());
        // A measure and layout at 480 by 800 create the view holders; without them
        // findViewHolderForAdapterPosition returns null.
        members.measure(0, 0);
        members.layout(0, 0, 480, 800);
        members.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("Bea still listed: " + chat.memberJids, TestServers.waitFor(() -> !lists(chat, bea.id())));
        assertTrue(TestServers.waitFor(() -> shown(chat).stream().anyMatch(m -> m.getType() == 5)));
        assertEquals("Bea Test was removed from the group", notice(chat, 5));
    }

    @Test
    public void memberRemovedByTheOwnerLeavesTheInfoScreen() throws Exception {
        Peer bea = peer("Bea");
        Peer cid = peer("Cid");
        Contact ann = signIn("Ann");
        ChatRoom room = tripOwnedBy(bea, ann.getUserId(), cid.id());
        MultiUserChat beaRoom = bea.room(room.getId());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class).putExtra("room", room);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        assertTrue(TestServers.waitFor(() -> lists(chat, cid.id())));

        CreateGroupChatActivity info = Robolectric.buildActivity(CreateGroupChatActivity.class,
                new Intent(chat, CreateGroupChatActivity.class).putExtra("room", room)).setup().get();
        RecyclerView members = info.findViewById(R.id.list_members);
        // Bea, Ann and Cid make three members.
        assertTrue(TestServers.waitFor(() -> members.getAdapter().getItemCount() == 3));

        // Bea removes Cid from the room, then tells the group (a type-5 notice).
        beaRoom.revokeMembership(cid.id() + "@" + DOMAIN);
        Message removed = beaRoom.createMessage();
        removed.setBody("{\"username_xmpp\":\"" + cid.id() + "\",\"firstname\":\"Cid\",\"lastname\":\"Test\"}");
        removed.addExtension(StandardExtensionElement.builder("message-type", "urn:xmpp:translate").setText("5").build());
        beaRoom.sendMessage(removed);
        com.elnetec.widget.adapter.MemberListAdapter adapter = (com.elnetec.widget.adapter.MemberListAdapter) members.getAdapter();
        assertTrue("listed: " + adapter.getMembers(), TestServers.waitFor(() -> adapter.getItemCount() == 2));
        assertFalse(adapter.getMembers().contains(cid.id()));
    }

    /** The first line of the row of the notice of that kind. */
    private static String notice(GroupChatActivity chat, int type) {
        // Takes the first shown message of that type; get() throws if there is none.
        ChatMessage message = shown(chat).stream().filter(m -> m.getType() == type).findFirst().get();
        return ChatUsers.rowText(chat.findViewById(R.id.message_list), message).split("\n")[0];
    }

    @Test
    public void groupWithoutNameOrMembersIsRefused() {
        signIn("Ann");
        CreateGroupChatActivity create = Robolectric.buildActivity(CreateGroupChatActivity.class).setup().get();
        create.nextButton.performClick();
        assertEquals(create.getString(R.string.msg_group_name_required), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.edt_groupname)).setText("Trip");
        create.nextButton.performClick();
        assertEquals(create.getString(R.string.msg_group_members_required), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }
}
