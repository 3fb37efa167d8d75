/*
 * Tests one-to-one chat against an XMPP server on the local machine. A plain Smack connection acts
 * as the peer, while the app's XmppClient is signed in as the app's user and ChatActivity is
 * opened on the peer's id. Setup order matters: the state is reset and the servers started, the
 * peer is registered with the app's user service, its XMPP account is created and logged in, and
 * an inbox listener is attached. Only then is the app user signed up and XmppClient reconnected as
 * that user. Screens list messages newest first, read straight from the adapter. Because delivery
 * is asynchronous, every cross-client assertion polls with TestServers.waitFor.
 */
package com.elnetec.main;

import com.elnetec.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.db.dao.ChatDao;
import com.elnetec.model.ChatMessage;
import com.elnetec.model.Contact;
import com.elnetec.quickblox.activities.CallActivity;
import com.elnetec.ui.activities.BaseActivity;
import com.elnetec.ui.activities.BaseChatActivity;
import com.elnetec.ui.activities.ChatActivity;
import com.elnetec.xmpp.XmppClient;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 5: a one-to-one chat between the app's user and a second user (a plain Smack client) on prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Must match the server's domain; it is used to build the app user's bare JID.
     */
    private static final String DOMAIN = "messenger.example";

    private Contact ann;
    private String bobJid;
    private XMPPTCPConnection annClient;
    /**
     * The Smack listener adds messages on its own thread while the test thread streams over the
     * list, so a copy-on-write list avoids concurrent-modification failures.
     */
    private final List<Message> annInbox = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestServers.start();
        ann = ChatUsers.register("Ann");
        // TLS is turned off for the local server, so the account manager must be told that an
        // insecure connection is acceptable.
        annClient = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName(DOMAIN)
                .setHost("127.0.0.1").setPort(5222).setResource("peer")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        annClient.connect();
        AccountManager accounts = AccountManager.getInstance(annClient);
        // Without this, Smack refuses to create an account over an unencrypted connection.
        accounts.sensitiveOperationOverInsecureConnection(true);
        // The XMPP account is named by the id returned from the app's registration, so the app's
        // contact id equals the peer's XMPP local part.
        accounts.createAccount(ann.getUserId(), ChatUsers.PASSWORD);
        annClient.login(ann.getUserId(), ChatUsers.PASSWORD);
        // Only chat-type stanzas pass the filter, so the cast to Message holds.
        annClient.addAsyncStanzaListener(s -> annInbox.add((Message) s), MessageTypeFilter.CHAT);

        // Bob is the app's signed-in user, connected as XMPPService connects him.
        Contact bob = ChatUsers.signUp("Bob");
        bobJid = bob.getUserId() + "@" + DOMAIN;
        XmppClient manager = XmppClient.getInstance(RuntimeEnvironment.getApplication());
        // Dropping any earlier connection ensures the client logs in with this test's user and not
        // a previous session.
        manager.disconnect();
        manager.connect(bob.getUserId(), ChatUsers.PASSWORD);
        assertTrue("Bob not signed in to XMPP", TestServers.waitFor(manager::isConnected));
    }

    @After
    public void tearDown() {
        // setUp can fail before the connection is assigned, leaving the field null.
        if (annClient != null) {
            annClient.disconnect();
        }
        XmppClient.getInstance(RuntimeEnvironment.getApplication()).disconnect();
    }

    private ActivityController<ChatActivity> openChat() {
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("user", ann.getUserId())).setup();
    }

    private static List<ChatMessage> shown(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.message_list);
        // Reads the adapter's backing list, whose order matches the display: newest at index 0.
        return ((BaseChatActivity.MessageAdapter) list.getAdapter()).getMessages();
    }

    private static List<String> bodies(List<ChatMessage> messages) {
        List<String> out = new ArrayList<>();
        for (ChatMessage m : messages) {
            out.add(m.getBody());
        }
        return out;
    }

    private boolean annGot(String body) {
        return annInbox.stream().anyMatch(m -> body.equals(m.getBody()));
    }

    /**
     * Returns the first inbox message carrying the named element in the urn:xmpp:delivery
     * namespace, or null if there is none.
     */
    private Message annReceived(String element) {
        for (Message m : annInbox) {
            if (m.getExtension(element, "urn:xmpp:delivery") != null) {
                return m;
            }
        }
        return null;
    }

    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        chat.findViewById(R.id.btn_chat_send).performClick();
    }

    @Test
    public void messagesTravelBothWaysWithReceiptsAndStayInHistory() throws Exception {
        ActivityController<ChatActivity> controller = openChat();
        ChatActivity chat = controller.get();
        // After "hi Ann", the peer sends "hello" and then "how are you?", so the newest-first list
        // becomes ["how are you?", "hello", "hi Ann"].
        type(chat, "hi Ann");
        assertTrue("Ann got nothing", TestServers.waitFor(() -> annGot("hi Ann")));
        assertTrue("Ann never saw Bob typing", annInbox.stream()
                .anyMatch(m -> m.getExtension("composing", "http://jabber.org/protocol/chatstates") != null));

        org.jivesoftware.smack.chat.Chat toBob = ChatManager.getInstanceFor(annClient).createChat(bobJid);
        toBob.sendMessage("hello");
        assertTrue("Bob's chat never showed hello", TestServers.waitFor(() -> shown(chat).size() == 2));
        toBob.sendMessage("how are you?");
        assertTrue("Bob's chat shows " + bodies(shown(chat)),
                TestServers.waitFor(() -> shown(chat).size() == 3));
        assertEquals(List.of("how are you?", "hello", "hi Ann"), bodies(shown(chat)));
        // Bob's chat draws Ann's messages and tells her they were read.
        assertTrue("no read receipt reached Ann", TestServers.waitFor(() -> annReceived("read") != null));

        // Ann's phone confirms Bob's message, then reads it: its row shows each state.
        ChatMessage mine = shown(chat).get(2);
        RecyclerView list = chat.findViewById(R.id.message_list);
        assertTrue(ChatUsers.rowText(list, mine).endsWith("Sent"));
        // A urn:xmpp:receipts "received" element with the message id moves the row from Sent to
        // Delivered; a urn:xmpp:delivery "read" element with message-id then moves it to Read.
        Message received = new Message(bobJid, Message.Type.chat);
        received.addExtension(StandardExtensionElement.builder("received", "urn:xmpp:receipts")
                .addAttribute("id", mine.getId()).build());
        toBob.sendMessage(received);
        assertTrue(TestServers.waitFor(() -> ChatUsers.rowText(list, mine).endsWith("Delivered")));
        Message read = new Message(bobJid, Message.Type.chat);
        read.addExtension(StandardExtensionElement.builder("read", "urn:xmpp:delivery")
                .addAttribute("message-id", mine.getId()).build());
        toBob.sendMessage(read);
        assertTrue("row reads " + ChatUsers.rowText(list, mine),
                TestServers.waitFor(() -> ChatUsers.rowText(list, mine).endsWith("Read")));

        // The screen is fully torn down and reopened so that the history has to come from storage,
        // in the same order.
        controller.pause().stop().destroy();
        ChatActivity reopened = openChat().get();
        assertTrue("history shows " + bodies(shown(reopened)), TestServers.waitFor(
                () -> bodies(shown(reopened)).equals(List.of("how are you?", "hello", "hi Ann"))));
    }

    @Test
    public void quickMessagesShowAndReloadInTheOrderSent() throws Exception {
        ActivityController<ChatActivity> controller = openChat();
        ChatActivity chat = controller.get();
        org.jivesoftware.smack.chat.Chat toBob = ChatManager.getInstanceFor(annClient).createChat(bobJid);
        List<String> newestFirst = new ArrayList<>();
        // Each number is inserted at index 0, so the expected list ends as 8, 7, … 1, newest
        // first.
        for (int i = 1; i <= 8; i++) {
            toBob.sendMessage(String.valueOf(i));
            newestFirst.add(0, String.valueOf(i));
        }
        assertTrue(TestServers.waitFor(() -> shown(chat).size() == 8));
        assertEquals(newestFirst, bodies(shown(chat)));
        controller.pause().stop().destroy();
        ChatActivity reopened = openChat().get();
        assertTrue("history shows " + bodies(shown(reopened)),
                TestServers.waitFor(() -> bodies(shown(reopened)).equals(newestFirst)));
    }

    @Test
    public void deletedMessageLeavesBothPhones() throws Exception {
        ChatActivity chat = openChat().get();
        type(chat, "oops");
        org.jivesoftware.smack.chat.Chat toBob = ChatManager.getInstanceFor(annClient).createChat(bobJid);
        toBob.sendMessage("never mind");
        assertTrue(TestServers.waitFor(() -> shown(chat).size() == 2));

        // Bob deletes his message: long press, OK.
        ChatMessage oops = shown(chat).get(1);
        ChatUsers.row(chat.findViewById(R.id.message_list), oops).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("Ann's phone was not told", TestServers.waitFor(() -> annReceived("delete") != null));
        // The peer must receive a delete whose message-id is the deleted message's id.
        assertEquals(oops.getId(), ((StandardExtensionElement) annReceived("delete")
                .getExtension("delete", "urn:xmpp:delivery")).getAttributeValue("message-id"));
        ChatDao store = ChatDao.getInstance(chat);
        assertTrue(TestServers.waitFor(() -> bodies(shown(chat)).equals(List.of("never mind"))
                && bodies(store.getAllMessages(ann.getUserId())).equals(List.of("never mind"))));

        // Ann deletes hers on her phone: it leaves Bob's screen and store.
        Message delete = new Message(bobJid, Message.Type.chat);
        delete.addExtension(StandardExtensionElement.builder("delete", "urn:xmpp:delivery")
                .addAttribute("message-id", shown(chat).get(0).getId()).build());
        toBob.sendMessage(delete);
        assertTrue(TestServers.waitFor(() -> shown(chat).isEmpty() && store.getAllMessages(ann.getUserId()).isEmpty()));
    }

    @Test
    public void newMessageShowsBesideAMessageWithoutId() {
        ChatActivity chat = openChat().get();
        // Waits until the app lists the peer in refreshKeys before injecting broadcasts.
        assertTrue(TestServers.waitFor(() -> ElneTecApplication.refreshKeys.contains(ann.getUserId())));
        ChatMessage noId = new ChatMessage();
        noId.setSender(ann.getUserId());
        noId.setBody("no id yet");
        received(6, noId);
        ChatMessage next = new ChatMessage();
        next.setId("next-" + ann.getUserId());
        next.setSender(ann.getUserId());
        next.setBody("next");
        received(1, next);
        // The message with an id must be placed before the one that has none, and neither may
        // replace the other.
        assertEquals(List.of("next", "no id yet"), bodies(shown(chat)));
    }

    /** A message broadcast for the chat with Ann, as new (not stored before). */
    private void received(int type, ChatMessage message) {
        // The broadcast marks the message as not stored before; LocalBroadcastManager delivers it
        // on the main looper, so the idle call that follows makes delivery happen before the
        // caller asserts.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.elnetec.ACTION_RECEIVED_MESSAGE").putExtra("type", type)
                        .putExtra("user_id", ann.getUserId()).putExtra("message", message).putExtra("exist", false));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void blankMessageIsNotSent() {
        ChatActivity chat = openChat().get();
        // Text of spaces only must send nothing and must leave the input untouched.
        type(chat, "   ");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(chat).isEmpty());
        assertEquals("   ", ((EditText) chat.findViewById(R.id.message_input)).getText().toString());
    }

    @Test
    public void callButtonOpensCallScreen() throws Exception {
        ChatActivity chat = openChat().get();
        // nextButton is private to BaseActivity and is reached by reflection; the call screen must
        // receive the peer's id as its only opponent.
        java.lang.reflect.Field field = BaseActivity.class.getDeclaredField("nextButton");
        field.setAccessible(true);
        ((View) field.get(chat)).performClick();
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(List.of(ann.getUserId()), call.getStringArrayListExtra(CallActivity.EXTRA_OPPONENTS));
    }
}
