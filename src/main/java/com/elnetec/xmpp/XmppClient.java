/*
 * Keeps one process-wide XMPP connection and turns server traffic into local broadcasts and
 * database writes. connect starts a background sign-in; getConnection builds the connection on
 * first use and attaches the listeners that report status, reload the block list, start a roster
 * sync and route chat, group and presence stanzas to onChatMessage, onGroupMessage and onPresence.
 * The friend and block methods act on the signed-in connection and mirror each change into the
 * shared id sets through update, which locks each set and announces ACTION_ROSTER_CHANGED. The
 * connection field is guarded by this object's lock, and disconnect drops it so the next sign-in
 * starts on a new one.
 */
package com.elnetec.xmpp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.ElneTecApplication;
import com.elnetec.db.dao.ChatDao;
import com.elnetec.db.dao.GroupChatDao;
import com.elnetec.model.ChatMessage;
import com.elnetec.session.SessionManager;
import com.elnetec.task.SyncTask;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * The app's XMPP connection (Smack over TCP) to the chat server: sign-in (creating the account in
 * band when the server does not know it yet), one-to-one chats, group chats (multi-user chat),
 * the roster (friend requests) and blocking (XEP-0191).
 *
 * The server is the setting xmpp_host / xmpp_port of the asset config.properties; the XMPP domain
 * is messenger.example and group chats live at conference.messenger.example. Connection changes
 * are broadcast locally as {@link #ACTION_CONNECTION_CHANGE} with the {@link ConnectionStatus} as
 * extra "type". Incoming messages are stored (ChatDao, GroupChatDao) and broadcast as
 * com.elnetec.ACTION_RECEIVED_MESSAGE: extra "type" 6 new message (with "message"), 4 composing,
 * 5 paused, 2 delivered and 3 read (with "message_id"), 7 delete request; one-to-one
 * broadcasts carry "user_id", group ones "room" (the room id). Friend-request changes update
 * ElneTecApplication's relation sets and are broadcast as com.elnetec.ACTION_ROSTER_CHANGED; the
 * blocked set is loaded from the server's block list at each sign-in.
 */
public class XmppClient {

    private static final String TAG = "XmppClient";

    public static final String ACTION_CONNECTION_CHANGE = "com.elnetec.ACTION_XMPP_CONNECTION_CHANGE";
    public static final String ACTION_RECEIVED_MESSAGE = "com.elnetec.ACTION_RECEIVED_MESSAGE";
    public static final String ACTION_ROSTER_CHANGED = "com.elnetec.ACTION_ROSTER_CHANGED";

    public static final String DOMAIN = "messenger.example";
    public static final String CONFERENCE_DOMAIN = "conference.messenger.example";

    private static final String CONFIG_ASSET = "config.properties";
    private static final String HOST_KEY = "xmpp_host";
    private static final String PORT_KEY = "xmpp_port";
    private static final String RESOURCE = "android";

    private static final String NS_CHAT_STATES = "http://jabber.org/protocol/chatstates";
    /**
     * Holds the read, delete and autodelete elements; the send paths and registerProviders must
     * use the same element names in this namespace.
     */
    private static final String NS_DELIVERY = "urn:xmpp:delivery";
    private static final String NS_RECEIPTS = "urn:xmpp:receipts";
    private static final String NS_TRANSLATE = "urn:xmpp:translate";
    private static final String NS_BLOCKING = "urn:xmpp:blocking";

    /** The state of the connection, broadcast as extra "type" of ACTION_CONNECTION_CHANGE. */
    public enum ConnectionStatus {
        /** Connected and signed in. */
        SUCCESS,
        /** Signed in again after the connection was lost. */
        RECONNECTED,
        /** Connecting or signing in failed. */
        FAILED,
        /** The connection was closed (sign-out or loss). */
        DISCONNECTED
    }

    /**
     * Created lazily by getInstance and never replaced; createChat reads it under the class lock
     * that getInstance also holds.
     */
    private static XmppClient instance;

    private final Context context;
    private XMPPTCPConnection connection;
    private String username;
    private String password;

    private XmppClient(Context context) {
        // The application context is kept so the singleton outlives no activity; the given context
        // is only a fallback when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Provider registration is global, so doing it here puts the parsers in place before the
        // first connection reads a stanza.
        registerProviders();
    }

    public static synchronized XmppClient getInstance(Context context) {
        if (instance == null) {
            instance = new XmppClient(context);
        }
        return instance;
    }

    /** A new, unused group chat id for a room the user creates. */
    public static String createRoomId(Context context) {
        String user = SessionManager.getInstance(context).getUsername();
        // Example: user "Alice" gets "alice-" followed by the first 12 of the UUID's 32 hex
        // digits; with no user in the session the prefix is "room".
        String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        return (TextUtils.isEmpty(user) ? "room" : user.toLowerCase()) + "-" + suffix;
    }

    /**
     * A one-to-one chat with the jid on the current connection; the listener hears the messages of
     * this chat.
     */
    public static Chat createChat(String jid, ChatMessageListener listener) {
        XmppClient manager;
        synchronized (XmppClient.class) {
            manager = instance;
        }
        // Throws before any getInstance call; otherwise getConnection may create a new,
        // unconnected connection for the chat.
        if (manager == null) {
            throw new IllegalStateException("no XMPP connection was set up");
        }
        return ChatManager.getInstanceFor(manager.getConnection()).createChat(jid, listener);
    }

    // Connection

    /**
     * Connects and signs in as the jid (or user name) with the password, off the calling thread.
     * A user the server does not know yet is registered in band first. The outcome is broadcast.
     */
    public void connect(final String jid, final String password) {
        final String user = XmppStringUtils.parseLocalpart(jid.contains("@") ? jid : jid + "@" + DOMAIN);
        // Android forbids network work on the main thread, so the blocking connect and login run
        // on their own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndLogin(user, password);
            }
        }, "xmpp-connect").start();
    }

    /**
     * Synchronized so two sign-ins cannot race over the connection field; the username is kept as
     * joinRoom's fallback nickname.
     */
    private synchronized void connectAndLogin(String user, String password) {
        this.username = user;
        this.password = password;
        XMPPTCPConnection conn = getConnection();
        try {
            // Already signed in: answers SUCCESS at once without another round trip to the server.
            if (conn.isAuthenticated()) {
                broadcastStatus(ConnectionStatus.SUCCESS);
                return;
            }
            if (!conn.isConnected()) {
                conn.connect();
            }
            try {
                // A successful login broadcasts nothing here; the authenticated callback set up in
                // getConnection loads the block list and broadcasts SUCCESS.
                conn.login(user, password, RESOURCE);
            } catch (SASLErrorException e) {
                // Unknown account (or wrong password): register in band on a short-lived
                // connection, then sign in once more on a fresh connection (reusing a connection
                // right after its disconnect is not reliable in Smack 4.1).
                conn.disconnect();
                // If createAccount throws, the outer catch broadcasts FAILED; the first connection
                // is already closed by then.
                register(user, password);
                // Dropping the reference makes getConnection build a new connection with its full
                // set of listeners.
                connection = null;
                conn = getConnection();
                conn.connect();
                conn.login(user, password, RESOURCE);
            }
        } catch (Exception e) {
            // Any failure of connect, login or registration ends here, and callers learn of it
            // only through the FAILED broadcast.
            Log.w(TAG, "XMPP sign-in of " + user + " failed", e);
            broadcastStatus(ConnectionStatus.FAILED);
        }
    }

    private void register(String user, String password) throws Exception {
        // A separate connection that is never signed in, used only to create the account in band;
        // the finally closes it even when creation fails.
        XMPPTCPConnection registration = new XMPPTCPConnection(configuration());
        try {
            registration.connect();
            AccountManager accounts = AccountManager.getInstance(registration);
            accounts.sensitiveOperationOverInsecureConnection(true);
            accounts.createAccount(user, password);
        } finally {
            registration.disconnect();
        }
    }

    /**
     * The field is swapped under the lock, but the network close runs after the lock is released,
     * so other synchronized calls are not held up by it.
     */
    public void disconnect() {
        XMPPTCPConnection conn;
        synchronized (this) {
            conn = connection;
            // A connection that was signed in signs its old user in again on reconnect, so the
            // next sign-in (perhaps of another user) starts on a fresh one.
            connection = null;
        }
        if (conn != null && conn.isConnected()) {
            // Closing fires connectionClosed on the listener, which broadcasts DISCONNECTED.
            conn.disconnect();
        }
    }

    public boolean isConnected() {
        // Reads the field without the lock and never creates a connection; after disconnect it is
        // null and this returns false.
        XMPPTCPConnection conn = connection;
        return conn != null && conn.isAuthenticated();
    }

    /** The connection (made on first use, not connected until connect()). */
    private synchronized XMPPTCPConnection getConnection() {
        // Listeners and managers are attached only when a connection object is made, so each new
        // connection, after disconnect or on the registration path, gets its own complete set.
        if (connection == null) {
            connection = new XMPPTCPConnection(configuration());
            connection.addConnectionListener(new AbstractConnectionListener() {
                @Override
                public void authenticated(XMPPConnection conn, boolean resumed) {
                    // Also runs when an automatic reconnect signs in again, so the blocked set is
                    // refreshed each time before SUCCESS goes out.
                    loadBlockList();
                    broadcastStatus(ConnectionStatus.SUCCESS);
                }

                @Override
                public void connectionClosed() {
                    broadcastStatus(ConnectionStatus.DISCONNECTED);
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    broadcastStatus(ConnectionStatus.DISCONNECTED);
                }

                @Override
                public void reconnectionSuccessful() {
                    broadcastStatus(ConnectionStatus.RECONNECTED);
                }
            });
            // After an unexpected loss Smack retries on its own; a deliberate disconnect does not
            // start the retries.
            ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
            // Manual mode leaves incoming subscription requests unanswered, so they reach
            // onPresence as friend requests instead of being accepted automatically.
            Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.manual);
            // Once the roster is in after sign-in, the app's friend sets follow it.
            Roster.getInstanceFor(connection).addRosterLoadedListener(roster -> new SyncTask(context, null).execute());
            // Messages are handled one at a time in the order they arrive.
            connection.addSyncStanzaListener(new StanzaListener() {
                @Override
                public void processPacket(Stanza stanza) {
                    // The CHAT filter lets only messages through, which makes the cast sound; the
                    // GROUPCHAT listener below follows the same pattern.
                    onChatMessage((Message) stanza);
                }
            }, MessageTypeFilter.CHAT);
            connection.addSyncStanzaListener(new StanzaListener() {
                @Override
                public void processPacket(Stanza stanza) {
                    onGroupMessage((Message) stanza);
                }
            }, MessageTypeFilter.GROUPCHAT);
            // Presences run on Smack's asynchronous executor, possibly alongside the message
            // listeners; update's per-set lock keeps the shared sets consistent.
            connection.addAsyncStanzaListener(new StanzaListener() {
                @Override
                public void processPacket(Stanza stanza) {
                    onPresence((Presence) stanza);
                }
            }, StanzaTypeFilter.PRESENCE);
        }
        return connection;
    }

    /** The connection settings: the server of the app setting, the app's domain, no TLS. */
    private XMPPTCPConnectionConfiguration configuration() {
        // Defaults for a missing or unreadable asset; the host is assigned before the port is
        // parsed, so a bad port keeps the asset's host with port 5222.
        String host = "127.0.0.1";
        int port = 5222;
        Properties settings = new Properties();
        try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
            settings.load(in);
            // Trimmed so stray spaces in the properties file do not end up in the host name or
            // break the port parse.
            host = settings.getProperty(HOST_KEY, host).trim();
            port = Integer.parseInt(settings.getProperty(PORT_KEY, String.valueOf(port)).trim());
        } catch (Exception e) {
            Log.w(TAG, "no XMPP server setting in " + CONFIG_ASSET + ", using " + host + ":" + port, e);
        }
        return XMPPTCPConnectionConfiguration.builder()
                .setServiceName(DOMAIN)
                .setHost(host)
                .setPort(port)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setResource(RESOURCE)
                .setSendPresence(true)
                .build();
    }

    private void broadcastStatus(ConnectionStatus status) {
        Intent intent = new Intent(ACTION_CONNECTION_CHANGE);
        // The enum travels as a Serializable extra, which every enum is.
        intent.putExtra("type", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // One-to-one chats

    /** A chat with the jid on the signed-in connection, or null while signed out. */
    public Chat getChat(String jid, ChatMessageListener listener) {
        // Returns null instead of throwing; because isConnected is checked first, this never
        // creates an unconnected connection the way createChat can.
        if (!isConnected()) {
            return null;
        }
        return ChatManager.getInstanceFor(getConnection()).createChat(jid, listener);
    }

    /**
     * Sends the text to the user in the chat, asking for a delivery receipt, and stores it. An
     * auto-delete time above 0 (seconds) travels with the message. Returns the stored message, or
     * null when it could not be sent.
     */
    public ChatMessage sendText(Chat chat, String userId, CharSequence text, int autodeleteTimeout) {
        // A null chat and null, empty or whitespace-only text are not sent; the untrimmed text is
        // what goes out.
        if (chat == null || text == null || TextUtils.isEmpty(text.toString().trim())) {
            return null;
        }
        String me = SessionManager.getInstance(context).getUsername();
        // The recipient is built from userId and DOMAIN, not taken from the chat, so userId must
        // be a plain user id without "@".
        Message message = new Message(userId + "@" + DOMAIN, Message.Type.chat);
        message.setBody(text.toString());
        // Asks the peer for a receipt; the peer's onChatMessage echoes this stanza's id back in a
        // received element, which matches the id stored below.
        message.addExtension(StandardExtensionElement.builder("request", NS_RECEIPTS).build());
        if (autodeleteTimeout > 0) {
            // Example: 30 adds an autodelete element with timeout "30"; 0 or less adds none.
            message.addExtension(StandardExtensionElement.builder("autodelete", NS_DELIVERY)
                    .addAttribute("timeout", String.valueOf(autodeleteTimeout)).build());
        }
        try {
            chat.sendMessage(message);
        } catch (SmackException.NotConnectedException e) {
            // The message is not stored when sending fails, and null tells the caller so; only
            // NotConnectedException is caught here.
            Log.w(TAG, "message to " + userId + " not sent", e);
            return null;
        }
        ChatMessage sent = new ChatMessage();
        // The stanza id becomes the stored id, so later read, delete and receipt messages naming
        // it update this row.
        sent.setId(message.getStanzaId());
        sent.setSender(me);
        sent.setRecipient(userId);
        sent.setBody(text.toString());
        sent.setStatus(ChatMessage.STATUS_SENT);
        // Timestamps are the local clock at sending, and for incoming messages at arrival, not a
        // server time.
        sent.setTimestamp(System.currentTimeMillis());
        ChatDao.getInstance(context).save(sent);
        return sent;
    }

    /**
     * Runs on Smack's stanza thread, one message at a time; each branch stores before it
     * broadcasts, so receivers that reload from ChatDao see the change.
     */
    private void onChatMessage(Message message) {
        String from = message.getFrom();
        if (from == null) {
            return;
        }
        // The sender's user id, e.g. "bob" from "bob@domain/android".
        String sender = XmppStringUtils.parseLocalpart(from);
        String me = SessionManager.getInstance(context).getUsername();
        Intent intent = new Intent(ACTION_RECEIVED_MESSAGE);
        intent.putExtra("user_id", sender);
        StandardExtensionElement read = extension(message, "read", NS_DELIVERY);
        StandardExtensionElement delete = extension(message, "delete", NS_DELIVERY);
        StandardExtensionElement received = extension(message, "received", NS_RECEIPTS);
        ExtensionElement state = message.getExtension(NS_CHAT_STATES);
        // Only one kind is handled per message, in this order: body, read, delete, received,
        // composing, paused. A message with a body and a read element counts only as new; anything
        // else, such as a bare active state, is dropped without a broadcast.
        if (!TextUtils.isEmpty(message.getBody())) {
            ChatMessage incoming = new ChatMessage();
            // A stanza without an id gets a random one so the stored row still has a key.
            incoming.setId(message.getStanzaId() != null ? message.getStanzaId() : UUID.randomUUID().toString());
            incoming.setSender(sender);
            incoming.setRecipient(me);
            incoming.setBody(message.getBody());
            incoming.setStatus(ChatMessage.STATUS_DELIVERED);
            incoming.setTimestamp(System.currentTimeMillis());
            ChatDao.getInstance(context).save(incoming);
            if (extension(message, "request", NS_RECEIPTS) != null) {
                // Answers only when the sender asked, addressing the receipt to the full
                // from-address.
                sendReceipt(from, incoming.getId());
            }
            intent.putExtra("type", 6);
            intent.putExtra("message", incoming);
        } else if (read != null) {
            String id = read.getAttributeValue("message-id");
            ChatDao.getInstance(context).updateStatus(id, ChatMessage.STATUS_READ);
            intent.putExtra("type", 3);
            intent.putExtra("message_id", id);
        } else if (delete != null) {
            String id = delete.getAttributeValue("message-id");
            ChatDao.getInstance(context).delete(id);
            intent.putExtra("type", 7);
            intent.putExtra("message_id", id);
        } else if (received != null) {
            // Receipts name the message in attribute "id", while read and delete use "message-id".
            String id = received.getAttributeValue("id");
            ChatDao.getInstance(context).updateStatus(id, ChatMessage.STATUS_DELIVERED);
            intent.putExtra("type", 2);
            intent.putExtra("message_id", id);
        } else if (state != null && "composing".equals(state.getElementName())) {
            // Typing states are broadcast only, never stored, and carry nothing but user_id.
            intent.putExtra("type", 4);
        } else if (state != null && "paused".equals(state.getElementName())) {
            intent.putExtra("type", 5);
        } else {
            return;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A chat message with only the received element and no body, so the peer's onChatMessage
     * routes it to its received branch; a failed send is logged and not retried.
     */
    private void sendReceipt(String to, String messageId) {
        Message receipt = new Message(to, Message.Type.chat);
        receipt.addExtension(StandardExtensionElement.builder("received", NS_RECEIPTS)
                .addAttribute("id", messageId).build());
        try {
            getConnection().sendStanza(receipt);
        } catch (SmackException.NotConnectedException e) {
            Log.w(TAG, "receipt for " + messageId + " not sent", e);
        }
    }

    // Group chats

    /** The group chat with this room id (or room jid) on the connection. */
    public MultiUserChat getMultiUserChat(String roomId) {
        // A plain id gets "@" and CONFERENCE_DOMAIN appended, while a full room jid passes
        // through; a null id throws.
        String roomJid = roomId.contains("@") ? roomId : roomId + "@" + CONFERENCE_DOMAIN;
        return MultiUserChatManager.getInstanceFor(getConnection()).getMultiUserChat(roomJid);
    }

    /** Enters the room under the user's name; a room that does not exist yet is created. */
    public void joinRoom(MultiUserChat multiUserChat) throws SmackException, XMPPException {
        // The session's username is preferred; the one kept by the last connect is the fallback,
        // which is null before any connect.
        String nickname = SessionManager.getInstance(context).getUsername();
        if (TextUtils.isEmpty(nickname)) {
            nickname = username;
        }
        // Blocks until the server answers and throws if it refuses, for example a nickname in use,
        // or does not answer in time.
        multiUserChat.join(nickname);
    }

    private void onGroupMessage(Message message) {
        String from = message.getFrom();
        if (from == null) {
            return;
        }
        // In a group stanza the local part is the room id and the resource is the sender's
        // nickname: "team@conference/ann" gives room "team" and sender "ann".
        String roomId = XmppStringUtils.parseLocalpart(from);
        String sender = XmppStringUtils.parseResource(from);
        Intent intent = new Intent(ACTION_RECEIVED_MESSAGE);
        intent.putExtra("room", roomId);
        // Lets a receiver that listens to both kinds tell them apart without testing which id
        // extra is present.
        intent.putExtra("is_group", true);
        StandardExtensionElement read = extension(message, "read", NS_DELIVERY);
        StandardExtensionElement delete = extension(message, "delete", NS_DELIVERY);
        StandardExtensionElement received = extension(message, "received", NS_RECEIPTS);
        // Precedence here is body, read, received, delete; group chats have no composing or paused
        // handling.
        if (!TextUtils.isEmpty(message.getBody())) {
            ChatMessage incoming = new ChatMessage();
            incoming.setId(message.getStanzaId() != null ? message.getStanzaId() : UUID.randomUUID().toString());
            incoming.setRoomId(roomId);
            incoming.setSender(sender);
            incoming.setRecipient(roomId);
            incoming.setBody(message.getBody());
            StandardExtensionElement kind = extension(message, "message-type", NS_TRANSLATE);
            if (kind != null && kind.getText() != null) {
                try {
                    // Example: "2" sets type 2; a missing or non-numeric value keeps the message's
                    // default type.
                    incoming.setType(Integer.parseInt(kind.getText().trim()));
                } catch (NumberFormatException ignored) {
                    // not a message kind: stays a text message
                }
            }
            incoming.setStatus(ChatMessage.STATUS_DELIVERED);
            incoming.setTimestamp(System.currentTimeMillis());
            GroupChatDao.getInstance(context).save(roomId, incoming);
            intent.putExtra("type", 6);
            intent.putExtra("message", incoming);
        } else if (read != null) {
            String id = read.getAttributeValue("message-id");
            GroupChatDao.getInstance(context).updateStatus(roomId, id, ChatMessage.STATUS_READ);
            intent.putExtra("type", 3);
            intent.putExtra("message_id", id);
        } else if (received != null) {
            String id = received.getAttributeValue("id");
            GroupChatDao.getInstance(context).updateStatus(roomId, id, ChatMessage.STATUS_DELIVERED);
            intent.putExtra("type", 2);
            intent.putExtra("message_id", id);
        } else if (delete != null) {
            String id = delete.getAttributeValue("message-id");
            GroupChatDao.getInstance(context).delete(id);
            intent.putExtra("type", 7);
            intent.putExtra("message_id", id);
        } else {
            return;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Roster: friend requests

    /** The roster's entries (friends and open requests), or null while not signed in. */
    public Set<RosterEntry> getRosterEntries() {
        // Reads the field without creating a connection, unlike signedIn.
        XMPPTCPConnection conn = connection;
        if (conn == null || !conn.isAuthenticated()) {
            return null;
        }
        return Roster.getInstanceFor(conn).getEntries();
    }

    /** Asks the user (bare jid) to become a friend: a roster entry and a presence subscription. */
    public void sendRequest(String jid) throws Exception {
        // createEntry adds the entry and sends the user a subscription request; it throws when not
        // signed in, before the sent set changes. parseBareJid drops any resource.
        Roster.getInstanceFor(signedIn()).createEntry(XmppStringUtils.parseBareJid(jid), null, null);
        update(ElneTecApplication.sentIds, jid, true);
    }

    /** Withdraws a friend request sent to the user. */
    public void cancelRequest(String jid) throws Exception {
        // The unsubscribe goes out first, then the entry is removed; if either throws, the sent
        // set stays as it was.
        sendPresence(jid, Presence.Type.unsubscribe);
        removeEntry(jid);
        update(ElneTecApplication.sentIds, jid, false);
    }

    /** Accepts the user's friend request and asks for theirs in return. */
    public void acceptRequest(String jid) throws Exception {
        // The subscribed presence grants their request, and createEntry then asks back, so both
        // sides end up subscribed. The user leaves requestIds without a broadcast of its own and
        // joins friendIds with one.
        sendPresence(jid, Presence.Type.subscribed);
        Roster.getInstanceFor(signedIn()).createEntry(XmppStringUtils.parseBareJid(jid), null, null);
        synchronized (ElneTecApplication.requestIds) {
            ElneTecApplication.requestIds.remove(localpart(jid));
        }
        update(ElneTecApplication.friendIds, jid, true);
    }

    /** Declines the user's friend request. */
    public void removeFriendRequest(String jid) throws Exception {
        // Only the refusal is sent; no roster entry is touched.
        sendPresence(jid, Presence.Type.unsubscribed);
        update(ElneTecApplication.requestIds, jid, false);
    }

    /** Ends the friendship with the user: both subscriptions and the roster entry go. */
    public void removeContact(String jid) throws Exception {
        sendPresence(jid, Presence.Type.unsubscribed);
        removeEntry(jid);
        update(ElneTecApplication.friendIds, jid, false);
    }

    /**
     * A missing entry is not an error; there is simply nothing to remove.
     */
    private void removeEntry(String jid) throws Exception {
        Roster roster = Roster.getInstanceFor(signedIn());
        RosterEntry entry = roster.getEntry(XmppStringUtils.parseBareJid(jid));
        if (entry != null) {
            roster.removeEntry(entry);
        }
    }

    private void sendPresence(String jid, Presence.Type type) throws SmackException.NotConnectedException {
        Presence presence = new Presence(type);
        // Subscription presences go to the bare jid so they concern the account rather than one of
        // its resources.
        presence.setTo(XmppStringUtils.parseBareJid(jid));
        signedIn().sendStanza(presence);
    }

    private void onPresence(Presence presence) {
        String from = presence.getFrom();
        if (from == null || presence.getType() == null) {
            return;
        }
        // Only subscription changes matter here; available and unavailable presences reach default
        // and are ignored.
        switch (presence.getType()) {
            case subscribe:
                // An incoming friend request; manual subscription mode keeps it open until
                // acceptRequest or removeFriendRequest answers it.
                update(ElneTecApplication.requestIds, from, true);
                break;
            case subscribed:
                // They accepted our request: the user moves from sentIds to friendIds with a
                // single broadcast.
                synchronized (ElneTecApplication.sentIds) {
                    ElneTecApplication.sentIds.remove(localpart(from));
                }
                update(ElneTecApplication.friendIds, from, true);
                break;
            // Either side ending or refusing removes the user from all three sets.
            case unsubscribe:
            case unsubscribed:
                synchronized (ElneTecApplication.requestIds) {
                    ElneTecApplication.requestIds.remove(localpart(from));
                }
                synchronized (ElneTecApplication.sentIds) {
                    ElneTecApplication.sentIds.remove(localpart(from));
                }
                update(ElneTecApplication.friendIds, from, false);
                break;
            default:
        }
    }

    // Blocking (XEP-0191)

    /** Blocks the user (bare jid): the server drops everything between the two. */
    public void block(String jid) throws Exception {
        sendBlocking("block", jid);
        update(ElneTecApplication.blockedIds, jid, true);
    }

    /** Fills the blocked set with the users the server's block list holds. */
    private void loadBlockList() {
        // An IQ is of type get unless set otherwise, and the empty list sends an empty blocklist
        // element, which asks for the whole list.
        BlockingIQ request = new BlockingIQ("blocklist", new ArrayList<String>());
        try {
            // Runs inside the authenticated callback; nextResultOrThrow waits for the reply within
            // Smack's reply timeout and throws on an error answer, and the blocklist provider
            // parses the reply into a BlockingIQ.
            BlockingIQ list = signedIn().createPacketCollectorAndSend(request).nextResultOrThrow();
            synchronized (ElneTecApplication.blockedIds) {
                // Cleared only after a good reply, so a failed load keeps the previous set; each
                // listed jid then goes through update, one broadcast per jid and none for an empty
                // list.
                ElneTecApplication.blockedIds.clear();
            }
            for (String jid : list.jids) {
                update(ElneTecApplication.blockedIds, jid, true);
            }
        } catch (Exception e) {
            Log.w(TAG, "block list not loaded", e);
        }
    }

    public void unblock(String jid) throws Exception {
        sendBlocking("unblock", jid);
        update(ElneTecApplication.blockedIds, jid, false);
    }

    private void sendBlocking(String command, String jid) throws Exception {
        // One item holding the bare jid: "bob@domain/android" becomes a block element with a
        // single item whose jid is "bob@domain".
        BlockingIQ iq = new BlockingIQ(command, Collections.singletonList(XmppStringUtils.parseBareJid(jid)));
        iq.setType(IQ.Type.set);
        // The local set changes only after the server confirms; an error reply throws and the set
        // stays as it was.
        signedIn().createPacketCollectorAndSend(iq).nextResultOrThrow();
    }

    /** A blocking command (&lt;block/&gt; or &lt;unblock/&gt;) or the block list, with its items. */
    private static final class BlockingIQ extends IQ {
        private final List<String> jids;

        BlockingIQ(String command, List<String> jids) {
            // The child element's name is the command itself, so one class serves block, unblock
            // and blocklist.
            super(command, NS_BLOCKING);
            this.jids = jids;
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            // Closes the opening tag so items can follow; the IQ builder writes the closing tag
            // after this returns.
            xml.rightAngleBracket();
            for (String jid : jids) {
                xml.halfOpenElement("item").attribute("jid", jid).closeEmptyElement();
            }
            return xml;
        }
    }

    // Helpers

    private XMPPTCPConnection signedIn() throws SmackException.NotConnectedException {
        // Unlike isConnected, this may create a connection, which is then unauthenticated and
        // throws.
        XMPPTCPConnection conn = getConnection();
        if (!conn.isAuthenticated()) {
            throw new SmackException.NotConnectedException();
        }
        return conn;
    }

    /** Adds or removes the user id of the jid in one of the app's relation sets and announces it. */
    private void update(Set<String> ids, String jid, boolean add) {
        // The sets hold user ids only, so "bob@domain/android" and "bob" reach the same entry.
        String id = localpart(jid);
        // Every change to these shared sets in this class locks on the set object itself.
        synchronized (ids) {
            if (add) {
                ids.add(id);
            } else {
                ids.remove(id);
            }
        }
        // Broadcast even when the set did not change, for example adding an id already present.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_ROSTER_CHANGED));
    }

    private static String localpart(String jid) {
        String local = XmppStringUtils.parseLocalpart(jid);
        // jxmpp returns an empty local part when there is no "@", so a plain id such as "bob" is
        // kept whole.
        return TextUtils.isEmpty(local) ? jid : local;
    }

    private static StandardExtensionElement extension(Message message, String element, String namespace) {
        ExtensionElement extension = message.getExtension(element, namespace);
        // Returns null when the element is absent or was parsed into another class; the providers
        // below are what produce StandardExtensionElement for these names.
        return extension instanceof StandardExtensionElement ? (StandardExtensionElement) extension : null;
    }

    /** Reads the app's own message extensions (receipts, delete, message kind) with their attributes, and the block list. */
    private static void registerProviders() {
        // One generic parser for all the custom elements: it keeps the element's name, namespace
        // and every attribute and joins its text, while nested elements are stepped over, not
        // kept.
        ExtensionElementProvider<StandardExtensionElement> provider = new ExtensionElementProvider<StandardExtensionElement>() {
            @Override
            public StandardExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
                StandardExtensionElement.Builder builder = StandardExtensionElement.builder(parser.getName(), parser.getNamespace());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    builder.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                StringBuilder text = new StringBuilder();
                while (true) {
                    // The loop stops at the end tag of the element it started on, told apart from
                    // nested end tags by the depth; END_DOCUMENT stops it on a truncated stream.
                    int event = parser.next();
                    if (event == XmlPullParser.TEXT) {
                        text.append(parser.getText());
                    } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                        break;
                    } else if (event == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
                // Text is set only when present, so getText gives null for an element without
                // text, which onGroupMessage checks before parsing the message kind.
                if (text.length() > 0) {
                    builder.setText(text.toString());
                }
                return builder.build();
            }
        };
        ProviderManager.addExtensionProvider("read", NS_DELIVERY, provider);
        ProviderManager.addExtensionProvider("delete", NS_DELIVERY, provider);
        ProviderManager.addExtensionProvider("autodelete", NS_DELIVERY, provider);
        ProviderManager.addExtensionProvider("request", NS_RECEIPTS, provider);
        ProviderManager.addExtensionProvider("received", NS_RECEIPTS, provider);
        ProviderManager.addExtensionProvider("message-type", NS_TRANSLATE, provider);
        // Registered globally by element name and namespace, so every connection parses block-list
        // replies into BlockingIQ.
        ProviderManager.addIQProvider("blocklist", NS_BLOCKING, new IQProvider<BlockingIQ>() {
            @Override
            public BlockingIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
                List<String> jids = new ArrayList<>();
                // Reads until the end tag of the blocklist element itself, collecting each item's
                // jid: items for a@d and b@d give ["a@d", "b@d"], and an empty list gives none.
                while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != initialDepth) {
                    if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        jids.add(parser.getAttributeValue("", "jid"));
                    }
                }
                return new BlockingIQ("blocklist", jids);
            }
        });
    }
}
