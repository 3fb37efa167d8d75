package com.elnetec.main;

import com.elnetec.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.model.ChatMessage;
import com.elnetec.model.Contact;
import com.elnetec.quickblox.activities.CallActivity;
import com.elnetec.ui.activities.BaseActivity;
import com.elnetec.ui.activities.BaseChatActivity;
import com.elnetec.ui.activities.ChatActivity;
import com.elnetec.xmpp.BlockManager;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 5: a one-to-one chat between the app's user and a second user (a plain Smack client) on prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String DOMAIN = "messenger.example";

    private Contact ann;
    private String bobJid;
    private XMPPTCPConnection annClient;
    private final List<Message> annInbox = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestServers.start();
        ann = ChatUsers.register("Ann");
        annClient = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName(DOMAIN)
                .setHost("127.0.0.1").setPort(5222).setResource("peer")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        annClient.connect();
        AccountManager accounts = AccountManager.getInstance(annClient);
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(ann.getUserId(), ChatUsers.PASSWORD);
        annClient.login(ann.getUserId(), ChatUsers.PASSWORD);
        annClient.addAsyncStanzaListener(s -> annInbox.add((Message) s), MessageTypeFilter.CHAT);

        // Bob is the app's signed-in user, connected as XMPPService connects him.
        Contact bob = ChatUsers.signUp("Bob");
        bobJid = bob.getUserId() + "@" + DOMAIN;
        BlockManager manager = BlockManager.getInstance(RuntimeEnvironment.getApplication());
        manager.disconnect();
        manager.connect(bob.getUserId(), ChatUsers.PASSWORD);
        assertTrue("Bob not signed in to XMPP", TestServers.waitFor(manager::isConnected));
    }

    @After
    public void tearDown() {
        if (annClient != null) {
            annClient.disconnect();
        }
        BlockManager.getInstance(RuntimeEnvironment.getApplication()).disconnect();
    }

    private ActivityController<ChatActivity> openChat() {
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("user", ann.getUserId())).setup();
    }

    private static List<ChatMessage> shown(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.message_list);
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

        // Ann reads Bob's message: its state flips to read.
        ChatMessage mine = shown(chat).get(2);
        Message read = new Message(bobJid, Message.Type.chat);
        read.addExtension(StandardExtensionElement.builder("read", "urn:xmpp:delivery")
                .addAttribute("message-id", mine.getId()).build());
        toBob.sendMessage(read);
        assertTrue("status stays " + mine.getStatus(), TestServers.waitFor(() -> mine.getStatus() == ChatMessage.STATUS_READ));

        controller.pause().stop().destroy();
        ChatActivity reopened = openChat().get();
        assertTrue("history shows " + bodies(shown(reopened)), TestServers.waitFor(
                () -> bodies(shown(reopened)).equals(List.of("how are you?", "hello", "hi Ann"))));
    }

    @Test
    public void blankMessageIsNotSent() {
        ChatActivity chat = openChat().get();
        type(chat, "   ");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(chat).isEmpty());
        assertEquals("   ", ((EditText) chat.findViewById(R.id.message_input)).getText().toString());
    }

    @Test
    public void callButtonOpensCallScreen() throws Exception {
        ChatActivity chat = openChat().get();
        java.lang.reflect.Field field = BaseActivity.class.getDeclaredField("nextButton");
        field.setAccessible(true);
        ((View) field.get(chat)).performClick();
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(List.of(ann.getUserId()), call.getStringArrayListExtra(CallActivity.EXTRA_OPPONENTS));
    }
}
