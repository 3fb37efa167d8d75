/*
 * Shows one multi-user room: it loads the room's history, sends and receives its messages over
 * XMPP, and keeps a horizontal strip of owners and members up to date. openChatSession joins the
 * room on a background thread and probes the owner list. A failed probe leads to showJoinFailed,
 * which closes the room locally and stores state 1; a successful one shows the input and starts
 * LoadMembersTask. Five local broadcast receivers, registered in onCreate and removed in
 * onDestroy, feed new messages, status changes, roster and room updates into the shared
 * messageAdapter. Older messages are paged through MessageHistoryTask in pages of 30, keyed on the
 * oldest loaded message, and the results are merged in onTaskCompleted.
 */
package com.elnetec.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.callback.TaskCallback;
import com.elnetec.api.request.ContactSyncParams;
import com.elnetec.b.d.MessageHistoryRequest2;
import com.elnetec.session.SessionManager;
import com.elnetec.db.dao.GroupChatDao;
import com.elnetec.db.dao.RoomDao;
import com.elnetec.model.ChatMessage;
import com.elnetec.model.ChatRoom;
import com.elnetec.model.Contact;
import com.elnetec.tasks.ApiTask;
import com.elnetec.h.ChatLoadTask;
import com.elnetec.h.MessageHistoryTask;
import com.elnetec.task.RosterLoadTask;
import com.elnetec.h.SendReadReceiptTask;
import com.elnetec.tasks.UiRunnable;
import com.elnetec.i.a.MemberAdapter;
import com.elnetec.xmpp.XmppClient;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.JidUtils;
import com.elnetec.utils.NotificationHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.UserStatusListener;

public class GroupChatActivity extends BaseChatActivity implements UserStatusListener, ParticipantStatusListener {

    /**
     * Horizontal strip of owners and members; updateMemberList gives it a new MemberAdapter each
     * time the lists are reloaded.
     */
    private RecyclerView memberList;
    /**
     * Spinner for member loading; the code shows or hides its parent view as the whole member
     * container.
     */
    private ProgressBar memberProgress;

    /**
     * The room on screen, taken from the launch intent. roomReceiver and onActivityResult replace
     * it. State 0 is handled as an open room; showJoinFailed sets state 1.
     */
    private ChatRoom room;
    /**
     * The last batch of read receipts. onMessageShown starts a new batch only when this is null or
     * has finished, so at most one batch runs at a time.
     */
    private SendReadReceiptTask sendReceiptTask;

    /**
     * Set on a background thread by openChatSession and cleared by showJoinFailed. While it is
     * null, sendMessage returns false and no receipt batches start.
     */
    private MultiUserChat multiUserChat;

    /**
     * Handles every message event for all rooms and keeps only those whose room extra matches this
     * room's id, ignoring case. The int extra "type" picks the branch: 6 adds a message, 7 removes
     * one, 2 marks delivered and 3 marks read.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without a type default to 0, which matches no branch and is ignored.
            int type = intent.getIntExtra("type", 0);
            if (intent.hasExtra("room")) {
                String group = intent.getStringExtra("room");
                if (room.getId().equalsIgnoreCase(group)) {
                    if (type == 6) {
                        ChatMessage msg = (ChatMessage) intent.getSerializableExtra("message");
                        // The duplicate check compares only with the newest message at index 0. It
                        // catches the same broadcast arriving twice in a row, but not an id that
                        // sits deeper in the list.
                        if (messageAdapter.getMessages().size() == 0 || !msg.getId().equals(messageAdapter.getMessages().get(0).getId())) {
                            messageAdapter.addMessage(msg);
                            if (messageAdapter != null) {
                                // Whether the list was at the bottom is captured before the
                                // adapter refresh, so the new message scrolls into view only if
                                // the user was already following the newest messages.
                                final boolean showNotify = DisplayUtils.isScrolledToBottom(layoutManager);
                                messageList.post(new UiRunnable(showNotify) {
                                    @Override
                                    public void run() {
                                        // When the typing row is showing, turning it off refreshes
                                        // the list; otherwise a full refresh is needed to show the
                                        // added message.
                                        if (messageAdapter.isTyping()) {
                                            messageAdapter.setTyping(false);
                                        } else {
                                            messageAdapter.notifyDataSetChanged();
                                        }
                                        if (flag) {
                                            scrollToBottom();
                                        }
                                    }
                                });
                            }
                            // Messages of type 6 or 5 change the member list and trigger a reload.
                            // A type 6 sent by the current user goes to membershipRevoked instead,
                            // which rejoins and probes whether access remains.
                            if (msg.getType() == 6) {
                                if (msg.getSender().equals(currentUserId)) {
                                    membershipRevoked();
                                } else {
                                    new LoadMembersTask().execute();
                                }
                            } else if (msg.getType() == 5) {
                                new LoadMembersTask().execute();
                            }
                        }

                        // This runs even for a duplicate. The sound plays only for type 1 messages
                        // whose sender is not a suffix of the own JID, and only when in-chat
                        // sounds are enabled.
                        if (!ElneTecApplication.getOwnContact(ElneTecApplication.getInstance()).getJid().endsWith(msg.getSender())) {
                            if (SessionManager.getInstance(ElneTecApplication.getInstance()).isInChatSoundEnabled()) {
                                if (msg.getType() == 1) {
                                    notifyIncomingMessage(msg, true);
                                }
                            }
                        }
                    } else if (type == 7) {
                        // Removes the first message with this id. Entries with a null id are
                        // skipped so equals is never called on null.
                        final String msgId = intent.getStringExtra("message_id");
                        if (messageAdapter == null) {
                            return;
                        }
                        for (ChatMessage msg : messageAdapter.getMessages()) {
                            if (msg.getId() == null) continue;
                            if (msg.getId().equals(msgId)) {
                                messageAdapter.removeMessage(msg);
                                break;
                            }
                        }
                        messageList.post(new Runnable() {
                            @Override
                            public void run() {
                                messageAdapter.notifyDataSetChanged();
                            }
                        });
                    } else if (type == 2) {
                        // A delivery receipt must not downgrade a message already marked read. The
                        // list is refreshed only when a matching message was changed.
                        String msgId = intent.getStringExtra("message_id");
                        if (messageAdapter == null) {
                            return;
                        }
                        for (ChatMessage msg : messageAdapter.getMessages()) {
                            if (msg.getId() == null) continue;
                            if (msg.getId().equals(msgId) && msg.getStatus() != ChatMessage.STATUS_READ) {
                                msg.setStatus(ChatMessage.STATUS_DELIVERED);
                                messageList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageAdapter.notifyDataSetChanged();
                                    }
                                });
                                break;
                            }
                        }
                    } else if (type == 3) {
                        // A read receipt sets STATUS_READ whatever the previous status; the
                        // refresh is posted even when no id matched.
                        String msgId = intent.getStringExtra("message_id");
                        if (messageAdapter == null) {
                            return;
                        }
                        for (ChatMessage msg : messageAdapter.getMessages()) {
                            if (msg.getId() == null) continue;
                            if (msg.getId().equals(msgId)) {
                                msg.setStatus(ChatMessage.STATUS_READ);
                                break;
                            }
                        }
                        messageList.post(new Runnable() {
                            @Override
                            public void run() {
                                messageAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }

        }
    };

    /**
     * A roster change can alter the names shown in messages, the member strip and the title, so
     * all three are redrawn.
     */
    private BroadcastReceiver rosterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("user_id");
            messageAdapter.notifyDataSetChanged();
            if (memberList.getAdapter() != null) {
                memberList.getAdapter().notifyDataSetChanged();
            }
            updateTitle();
        }
    };

    /**
     * Replaces the shown messages with the stored copy for this room. Broadcasts without is_group
     * set to true are ignored.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isGroup = intent.getBooleanExtra("is_group", false);
            if (isGroup) {
                messageAdapter.setMessages(GroupChatDao.getInstance(GroupChatActivity.this).getMessages(room.getId()));
                // With no stored messages there is nothing older to page from, so the loading row
                // is switched off.
                if (messageAdapter.getMessages().size() == 0) {
                    messageAdapter.setLoadingMore(false);
                }
            }
        }
    };

    /**
     * Takes over an updated room object with the same id. State 1 goes through membershipRevoked,
     * so the rejoin probe, and not this broadcast alone, decides whether input is closed.
     */
    private BroadcastReceiver roomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("room")) {
                ChatRoom r = (ChatRoom) intent.getSerializableExtra("room");
                if (r.getId().equals(room.getId())) {
                    room = r;
                    setTitleText(r.getName());
                    if (r.getState() == 1) {
                        membershipRevoked();
                    }
                }
            }
        }
    };

    private BroadcastReceiver joinedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("room")) {
                String roomId = intent.getStringExtra("room");
                // openChatSession works on its own thread, so the check below can still see the earlier
                // room object.
                if (room != null && roomId.equals(room.getId())) {
                    // Reopens the session for this room, then reloads members only if a room
                    // object is already present from an earlier session.
                    openChatSession();
                    if (multiUserChat != null) {
                        new LoadMembersTask().execute();
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the member strip from memberJids and ownerJids. With one person or none in total
     * (for example a single owner: 0 + 1 = 1) the container is hidden; from two upward it is
     * shown.
     */
    private void updateMemberList() {
        memberProgress.setVisibility(View.GONE);
        if (memberJids.size() + ownerJids.size() <= 1) {
            ((View) memberProgress.getParent()).setVisibility(View.GONE);
        }
        else {
            ((View) memberProgress.getParent()).setVisibility(View.VISIBLE);
            memberList.setVisibility(View.VISIBLE);

            MemberAdapter memberAdapter = new MemberAdapter(memberJids, ownerJids);
            memberAdapter.setOnMemberClickListener(new MemberAdapter.MemberClickListener() {
                @Override
                public void onMemberClick(String user) {
                    // Tapping yourself does nothing. Others open a profile only if their contact
                    // is already in accountCache; uncached users are ignored.
                    if (!user.equals(currentUserId)) {
                        Contact contact = ElneTecApplication.accountCache.get(user);
                        if (contact != null) {
                            Intent intent = new Intent(GroupChatActivity.this, UserInforActivity.class);
                            intent.putExtra("user", contact);
                            startActivity(intent);
                        }
                    }

                }
            });
            memberList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            memberList.setAdapter(memberAdapter);
        }
    }

    /**
     * Opens the group editor with the current room. Request code 103 is matched in
     * onActivityResult, which takes the edited room back.
     */
    private void onMoreClick(View view) {
        Intent intent = new Intent(GroupChatActivity.this, CreateGroupChatActivity.class);
        intent.putExtra("room", room);
        startActivityForResult(intent, 103);
    }

    /**
     * Reopens the XMPP session only for an open room (state 0); a closed room is restored
     * read-only.
     */
    @Override
    public void restoreState() {
        super.restoreState();

        if (room.getState() == 0) {
            openChatSession();
        }

        // Index 0 is the newest message; with none, firstMessageId is null.
        if (messageAdapter.getMessages().size() > 0) {
            firstMessageId = messageAdapter.getMessages().get(0).getId();
        }
        else {
            firstMessageId = null;
        }
    }

    /**
     * Joining and the owner query block on the network, so they run on a new thread; every view
     * change is sent back through runOnUiThread. Calling this again, as membershipRevoked and
     * joinedReceiver do, starts another thread and fetches the room object again.
     */
    @Override
    public void openChatSession() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                multiUserChat = XmppClient.getInstance(GroupChatActivity.this).getMultiUserChat(room.getId());
                // Join the room if necessary
                try {
                    // isJoined is checked first so an existing join is reused; join errors are
                    // ignored at this point.
                    if (!multiUserChat.isJoined()) {
                        try {
                            XmppClient.getInstance(GroupChatActivity.this).joinRoom(multiUserChat);
                        } catch (Exception e3) {
                            // A failed join shows up in the owner query below
                        }
                    }

                    // Receive owners to check if the membership was revoked
                    try {
                        // Only success or failure of this call matters: an XMPP error means access
                        // is gone, a missing response is treated the same way, and any other
                        // exception is only logged.
                        multiUserChat.getOwners();
                    } catch (XMPPException.XMPPErrorException e2) {
                        // The membership was revoked
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showJoinFailed();
                            }
                        });
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new LoadMembersTask().execute();

                            inputContainer.setVisibility(View.VISIBLE);

                            // The room is marked open locally, so later checks of room.getState in
                            // onMessageShown send receipts again.
                            room.setState(0);
                            setRightButton(com.elnetec.R.drawable.ic_action_more_green, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onMoreClick(v);
                                }
                            });
                            inputContainer.setVisibility(View.VISIBLE);

                        }
                    });

                } catch (SmackException.NoResponseException e1) {
                    e1.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showJoinFailed();
                        }
                    });
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                // Listeners are attached on every path that leaves a room object, including after
                // errors; onDestroy removes them. The field is read once, since showJoinFailed may
                // clear it on the UI thread meanwhile.
                MultiUserChat roomChat = multiUserChat;
                if (roomChat != null) {
                    roomChat.addUserStatusListener(GroupChatActivity.this);
                    roomChat.addParticipantStatusListener(GroupChatActivity.this);
                }
            }
        }).start();

    }

    /**
     * Requires room to be set, since it reads room.getState. The open path's work is posted to run
     * after setup has finished on the UI thread; the closed path hides the keyboard right away and
     * hides the input in a posted step.
     */
    @Override
    public void setupViews() {
        super.setupViews();
        memberProgress = findViewById(com.elnetec.R.id.progress_member);
        memberList = findViewById(com.elnetec.R.id.recyclerView_member);

        if (room.getState() == 0) {
            inputContainer.post(new Runnable() {
                       @Override
                       public void run() {
                           applyFontSize(SessionManager.getInstance(GroupChatActivity.this).getFontSize());
                           // Resize mode makes the window shrink above the keyboard, so the list
                           // and input stay visible while typing.
                           getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                           showKeyboard(messageInput);
                       }
                   }
            );

            setRightButton(com.elnetec.R.drawable.ic_action_more_green, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreClick(v);
                }
            });
            messageAdapter.setRoomActive(true);
        } else {
            hideKeyboard();
            inputContainer.post(new Runnable() {
                @Override
                public void run() {
                    showRoomClosed();
                    inputContainer.setVisibility(View.GONE);
                    messageAdapter.setRoomActive(false);
                }
            });

        }
    }

    /**
     * Index 0 holds the newest message, so the last element is the oldest loaded one. Its
     * timestamp anchors the next page of 30. With an empty list nothing is requested.
     */
    @Override
    void loadOlderMessages() {
        if (messageAdapter.getMessages().size() > 0) {
            ChatMessage msg = messageAdapter.getMessages().get(messageAdapter.getMessages().size() - 1);
            loadTask = new MessageHistoryTask(this, this);
            ((MessageHistoryTask) loadTask).execute(new MessageHistoryRequest2(room.getId(), msg.getTimestamp(), 30));
        }
    }

    /**
     * The newest message sits at index 0, so the bottom of the conversation is position 0.
     */
    @Override
    public void scrollToBottom() {
        messageList.scrollToPosition(0);
    }

    /**
     * Typing indicators are not handled in group rooms.
     */
    @Override
    public void onTypingStarted() {

    }

    @Override
    public void onTypingStopped() {
    }

    /**
     * The title is the room name; before room is set it stays unchanged.
     */
    @Override
    void updateTitle() {
        if (room != null) {
            setTitleText(room.getName());
        }
    }

    /**
     * Fetches owners and members from the room, returning the usernames that are not in
     * accountCache or not in the roster, so their contacts can be loaded. It needs multiUserChat
     * to be set; any exception, including a null room object, returns null.
     */
    private class LoadMembersTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                List<String> noRosterPeople = new ArrayList<String>();
                // New lists are assigned rather than cleared, so lists already given to a
                // MemberAdapter stay unchanged until updateMemberList swaps the adapter.
                ownerJids = new ArrayList<String>();
                for (Affiliate a : multiUserChat.getOwners()) {
                    String jid = JidUtils.getUsername(a.getJid().toString());
                    ownerJids.add(jid);
                    if (!ElneTecApplication.accountCache.containsKey(jid) || !ElneTecApplication.accountCache.get(jid).isInRoster()) {
                        noRosterPeople.add(jid);
                    }
                }
                memberJids = new ArrayList<String>();
                for (Affiliate a : multiUserChat.getMembers()) {
                    String jid = JidUtils.getUsername(a.getJid().toString());
                    memberJids.add(jid);
                    if (!ElneTecApplication.accountCache.containsKey(jid) || !ElneTecApplication.accountCache.get(jid).isInRoster()) {
                        noRosterPeople.add(jid);
                    }
                }
                // A username found as both owner and member is added twice; the result is only
                // passed on as the contact sync request.
                return noRosterPeople;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner shows only when the strip is empty, so a refresh of a filled strip does
            // not hide it behind a spinner.
            if (memberList.getAdapter() == null || memberList.getAdapter().getItemCount() == 0) {
                ((View) memberProgress.getParent()).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(List<String> missingPeople) {
            super.onPostExecute(missingPeople);

            // Check if we have some people not in account cache
            if (missingPeople != null) {
                if (missingPeople.size() > 0) {
                    new RosterLoadTask(GroupChatActivity.this,
                            new TaskCallback<List<Contact>>() {
                                @Override
                                public void onTaskStarted(ApiTask task) {

                                }

                                @Override
                                public void onTaskFailed(ApiTask task, Exception e) {
                                    ((View) memberProgress.getParent()).setVisibility(View.GONE);
                                }

                                @Override
                                public void onTaskCompleted(ApiTask task, List<Contact> result) {
                                    // Merges each result into accountCache under its username.
                                    // Known entries are updated in place so other holders of the
                                    // same Contact object see the change.
                                    for (Contact contact : result) {
                                        Contact acc = ElneTecApplication.accountCache.get(JidUtils.getUsername(contact.getJid()));
                                        if (acc == null) {
                                            ElneTecApplication.accountCache.put(JidUtils.getUsername(contact.getJid()), contact);
                                        } else {
                                            acc.update(contact);
                                        }

                                    }
                                    // The strip is built only after the cache holds the new
                                    // contacts, so names can be resolved when it is drawn.
                                    memberList.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            messageAdapter.notifyDataSetChanged();
                                            updateMemberList();
                                        }
                                    });
                                }
                            }
                    ).execute(new ContactSyncParams(SessionManager.getInstance(GroupChatActivity.this).getToken(), missingPeople));
                } else {
                    updateMemberList();
                }
            } else {
                ((View) memberProgress.getParent()).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes the room on screen. It hides input and all compose buttons, stores state 1 through
     * RoomDao with name and description unchanged, and drops the room object so sending and
     * receipt batches stop. It touches views, so it must run on the UI thread; openChatSession
     * calls it through runOnUiThread.
     */
    void showJoinFailed() {
        memberList.setVisibility(View.GONE);
        hideKeyboard();
        inputContainer.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);

        attachButton.setVisibility(View.GONE);
        emojiButton.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);
        voiceButton.setVisibility(View.GONE);
        messageAdapter.setRoomActive(false);

        RoomDao.getInstance(this).updateRoom(room.getId(), room.getName(), 1, room.getDescription());
        room.setState(1);
        multiUserChat = null;
        inputContainer.post(new Runnable() {
            @Override
            public void run() {
                showRoomClosed();
            }
        });
    }

    @Override
    public void onSupportActionModeStarted(androidx.appcompat.view.ActionMode mode) {
        super.onSupportActionModeStarted(mode);
    }

    /**
     * Only history paging shows the loading row; other tasks reported here are ignored.
     */
    @Override
    public void onTaskStarted(ApiTask apiTask) {
        if (apiTask instanceof MessageHistoryTask) {
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.setLoadingMore(true);
                }
            });
        }
    }

    /**
     * Two steps. First, a shown message from someone else that is not yet read gets a read receipt
     * sent to the room, but only if the room is open and the network is up, and the status is
     * stored as read. A closed room only stores the status. Second, when no batch is running,
     * every message after the shown one (older ones, since index 0 is newest) goes to
     * SendReadReceiptTask. For example, index 3 in a list of 10 sends indexes 4 to 9.
     */
    @Override
    public void onMessageShown(ChatMessage msg, int position) {
        if (!msg.getSender().equals(JidUtils.getUsername(ElneTecApplication.getOwnContact(GroupChatActivity.this).getJid())) &&
                msg.getStatus() != ChatMessage.STATUS_READ) {
            if (room.getState() == 0) {
                if (DisplayUtils.isNetworkAvailable(this)) {
                    try {
                        Message message = new Message();
                        Log.d("ChatScreen", "Showing message" + msg.getId());
                        message.setTo(room.getRoomJid());
                        message.addExtension(StandardExtensionElement
                                .builder("read", "urn:xmpp:delivery")
                                .addAttribute("message-id", msg.getId())
                                .build());
                        multiUserChat.sendMessage(message);
                        // Status is set only after sendMessage returns, so a failed send leaves
                        // the message unread and it is tried again the next time it is shown.
                        msg.setStatus(ChatMessage.STATUS_READ);
                        GroupChatDao.getInstance(GroupChatActivity.this).updateStatus(room.getId(), msg.getId(), ChatMessage.STATUS_READ);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                GroupChatDao.getInstance(GroupChatActivity.this).updateStatus(room.getId(), msg.getId(), ChatMessage.STATUS_READ);
            }
        }
        if (multiUserChat != null && (sendReceiptTask == null || sendReceiptTask.getStatus() == AsyncTask.Status.FINISHED)) {
            int start = messageAdapter.getMessageIndex(position);
            // When the shown message is the oldest in the list, there is nothing after it and no
            // batch starts.
            if (start < messageAdapter.getMessages().size() - 1) {
                List<ChatMessage> ls = new ArrayList<ChatMessage>();
                for (int i = start + 1; i < messageAdapter.getMessages().size(); i++) {
                    ls.add(messageAdapter.getMessages().get(i));
                }
                sendReceiptTask = new SendReadReceiptTask(this, multiUserChat, room.getId(), ls);
                sendReceiptTask.execute();
            }
        }

    }

    /**
     * Only paging failures are shown to the user; the loading row is turned off so scrolling does
     * not wait forever.
     */
    @Override
    public void onTaskFailed(ApiTask apiTask, Exception error) {
        if (apiTask instanceof MessageHistoryTask) {
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.setLoadingMore(false);
                }
            });
            showError(error);
        }
    }

    /**
     * Handles three kinds of task. Roster results go into accountCache as in LoadMembersTask. A
     * non-empty chat load reloads the room from the database. A history page is cut back to what
     * is new and appended.
     */
    @Override
    public void onTaskCompleted(ApiTask apiTask, Object result) {
        if (apiTask instanceof RosterLoadTask) {
            if (apiTask instanceof RosterLoadTask) {
                for (Contact contact : (List<Contact>) result) {
                    Contact acc = ElneTecApplication.accountCache.get(JidUtils.getUsername(contact.getJid()));
                    if (acc == null) {
                        ElneTecApplication.accountCache.put(JidUtils.getUsername(contact.getJid()), contact);
                    } else {
                        acc.update(contact);
                    }

                }
                messageAdapter.notifyDataSetChanged();
            }
        } else if (apiTask instanceof ChatLoadTask) {
            // An empty load leaves the current list as it is; if the list is also empty, paging is
            // switched off.
            if (((List<ChatMessage>) result).size() > 0) {
                List<ChatMessage> messages = GroupChatDao.getInstance(this).getMessages(room.getId());
                messageAdapter.setMessages(messages);
            }
            if (messageAdapter.getMessages().size() == 0) {
                messageAdapter.setLoadingMore(false);
            }
        } else if (apiTask instanceof MessageHistoryTask) {
            List<ChatMessage> newMessages;
            List<ChatMessage> page = (List<ChatMessage>) result;
            int startPos = -1;
            // Removes the overlap between the page and what is loaded. Say the oldest loaded id is
            // found at index 2 of a 30-entry page: only indexes 3 to 29 (27 messages) are added.
            // If it is not found, the whole page is added; if it occurs more than once, the last
            // match is used.
            if (messageAdapter.getMessages().size() != 0) {
                ChatMessage last = messageAdapter.getMessages().get(messageAdapter.getMessages().size() - 1);
                String mid = last.getId();
                for (ChatMessage msg : page) {
                    if (msg.getId().equals(mid)) {
                        startPos = page.indexOf(msg);
                    }
                }
            }
            if (startPos == -1 || page.size() == 0) {
                newMessages = page;
            } else {
                newMessages = new ArrayList<ChatMessage>();
                for (int i = startPos + 1; i < page.size(); i++) {
                    newMessages.add(page.get(i));
                }
            }

            // A page shorter than the requested 30 means the server has nothing older, so the
            // loading row is turned off for good.
            if (page.size() < 30) {
                {
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            messageAdapter.setLoadingMore(false);
                        }
                    });
                }
            }
            if (newMessages.size() > 0) {
                messageAdapter.addMessages(newMessages);
                messageList.post(new Runnable() {
                    @Override
                    public void run() {
                        // A short page turns loading off; a full page instead refreshes the list
                        // so the appended messages show.
                        if (((List) result).size() < 30) {
                            {
                                messageList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageAdapter.setLoadingMore(false);
                                    }
                                });
                            }
                        } else {
                            messageAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                messageList.post(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.setLoadingMore(false);
                    }
                });
            }

        }
    }

    /**
     * Sends a chat-type stanza to the room with a delivery-receipt request and the translate value
     * as an extension. The stanza id is the user id, an underscore and the current time in ms
     * (user u1 at 1234 ms gives u1_1234). It returns false with no room object, no network, or any
     * throwable during sending; the send sound plays only after a send that succeeds.
     */
    @Override
    public boolean sendMessage(CharSequence text, int translate) {

        if (multiUserChat != null) {
            if (DisplayUtils.isNetworkAvailable(this)) {
                try {
                    Message msg = new Message();
                    msg.setStanzaId(currentUserId + "_" + new Date().getTime());
                    msg.setFrom(ElneTecApplication.getOwnContact(this).getJid());
                    msg.setTo(room.getRoomJid().toString());
                    msg.setType(Message.Type.chat);
                    msg.setBody(text.toString());
                    msg.addExtension(StandardExtensionElement
                            .builder("request", "urn:xmpp:receipts")
                            .build());
                    msg.addExtension(StandardExtensionElement
                            .builder("message-type", "urn:xmpp:translate")
                            .setText(String.valueOf(translate))
                            .build());
                    multiUserChat.sendMessage(msg);
                    if (SessionManager.getInstance(GroupChatActivity.this).isSendSoundEnabled()) {
                        NotificationHelper.playSendSound(GroupChatActivity.this);
                    }
                    return true;
                } catch (Throwable t1) {
                    t1.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Changes to the user's own role, from UserStatusListener, are only logged; this screen does
     * not change on them.
     */
    @Override
    public void adminGranted() {
        Log.d("GroupChat", "adminGranted");

    }

    /**
     * Role changes of other participants, from ParticipantStatusListener, do nothing here; among
     * the participant callbacks only joined acts.
     */
    @Override
    public void adminGranted(String participant) {

    }

    @Override
    public void adminRevoked() {
        Log.d("GroupChat", "adminRevoked");
    }

    @Override
    public void adminRevoked(String participant) {

    }

    /**
     * Sends the delete request as a one-to-one message to the user's own JID, not to the room,
     * tagged with the message id. The local database row and the adapter entry are removed only
     * after the send returns; on any exception both stay.
     */
    @Override
    public void deleteMessage(ChatMessage message) {
        String jid = currentUserId + "@messenger.example";
        try {
            Chat chat = XmppClient.getInstance(GroupChatActivity.this).createChat(jid, new ChatMessageListener() {
                @Override
                public void processMessage(org.jivesoftware.smack.chat.Chat chat, Message message) {
                    Log.d("Chat", "Created");
                }
            });
            Message msg = new Message();
            msg.setTo(jid);
            msg.setType(Message.Type.chat);
            msg.addExtension(StandardExtensionElement
                    .builder("delete", "urn:xmpp:delivery")
                    .addAttribute("message-id", message.getId())
                    .addAttribute("flag", "1")
                    .addAttribute("type", "1")
                    .build());
            chat.sendMessage(msg);
            GroupChatDao.getInstance(this).delete(message.getId());
            messageAdapter.removeMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void banned(String actor, String reason) {

    }

    @Override
    public void banned(String participant, String actor, String reason) {

    }

    /**
     * Reduces a full room address to what JidUtils.getResource returns for it, so it can be
     * compared with the usernames in the member lists. Members are reloaded only for a name in
     * neither list, so rejoins of known people cause no reload.
     */
    @Override
    public void joined(String name) {
        if (name.contains("/")) {
            name = JidUtils.getResource(name);
        }
        if (!memberJids.contains(name)
                && !ownerJids.contains(name)) {
            new LoadMembersTask().execute();
        }
    }

    /**
     * Kicks, bans and departures are not acted on here; loss of access is found by the owner probe
     * in openChatSession.
     */
    @Override
    public void kicked(String actor, String reason) {

    }

    @Override
    public void kicked(String participant, String actor, String reason) {

    }

    @Override
    public void left(String participant) {

    }

    @Override
    public void membershipGranted() {
        Log.d("GroupChat", "membershipGranted");
    }

    @Override
    public void membershipGranted(String participant) {

    }

    @Override
    public void membershipRevoked() {
        // Rather than closing the room directly, this rejoins after 100 ms; the owner probe in
        // openChatSession then calls showJoinFailed if access is really gone.
        Log.d("GroupChat", "membershipRevoked");
        // Posting through memberList moves the rejoin onto the UI thread's queue, so this can be
        // called from a listener thread.
        memberList.postDelayed(new Runnable() {
            @Override
            public void run() {
                openChatSession();
            }
        }, 100);
    }

    @Override
    public void membershipRevoked(String participant) {

    }

    @Override
    public void moderatorGranted() {
        Log.d("GroupChat", "moderatorGranted");
    }

    @Override
    public void moderatorGranted(String participant) {

    }

    @Override
    public void moderatorRevoked() {
        Log.d("GroupChat", "moderatorRevoked");
    }

    @Override
    public void moderatorRevoked(String participant) {

    }

    @Override
    public void nicknameChanged(String participant, String newNickname) {

    }

    /**
     * Takes the edited room back from the request started in onMoreClick. A returned room that is
     * not open (state other than 0) is closed at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 103) {
                room = (ChatRoom) data.getSerializableExtra("room");
                setTitleText(room.getName());
                if (room.getState() != 0) {
                    showJoinFailed();
                }
            }
        }
    }

    /**
     * Receivers are registered before setupViews, so broadcasts that arrive while the screen is
     * being set up are not lost. room and chatId must come from the "room" extra before setupViews
     * reads the room state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.elnetec.ACTION_RECEIVED_MESSAGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rosterReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_UPDATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("com.elnetec.ACTION_RELOADED_MESSAGES"));
        LocalBroadcastManager.getInstance(this).registerReceiver(roomReceiver, new IntentFilter("com.elnetec.UPDATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(joinedReceiver, new IntentFilter("com.elnetec.JOINED"));
        if (getIntent().hasExtra("room")) {
            room = (ChatRoom) getIntent().getSerializableExtra("room");
            chatId = room.getId();
        }

        setupViews();
    }

    /**
     * All five receivers registered in onCreate are removed. Otherwise LocalBroadcastManager would
     * keep delivering to the dead activity and holding on to it.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.reloadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.roomReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.joinedReceiver);

        // The activity added itself as listener in openChatSession; removing it stops room callbacks
        // after destroy.
        if (multiUserChat != null) {
            multiUserChat.removeUserStatusListener(GroupChatActivity.this);
            multiUserChat.removeParticipantStatusListener(GroupChatActivity.this);
        }
        super.onDestroy();
    }

    @Override
    public void ownershipGranted() {
        Log.d("GroupChat", "ownershipGranted");
    }

    @Override
    public void ownershipGranted(String participant) {

    }

    @Override
    public void ownershipRevoked() {
        Log.d("GroupChat", "ownershipRevoked");
    }

    @Override
    public void ownershipRevoked(String participant) {

    }

    /**
     * Reloads the room from the database, then restarts paging from the oldest stored message. Any
     * running history task is cancelled first, so two pages cannot be appended for the same
     * position.
     */
    @Override
    public void reloadMessages() {
        super.reloadMessages();
        messageList.post(new Runnable() {
            @Override
            public void run() {
                messageAdapter.setMessages(GroupChatDao.getInstance(GroupChatActivity.this).getMessages(room.getId()));
                if (messageAdapter.getMessages().size() == 0) {
                    messageAdapter.setLoadingMore(false);
                } else {
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                    ChatMessage msg = messageAdapter.getMessages().get(messageAdapter.getMessages().size() - 1);
                    loadTask = new MessageHistoryTask(GroupChatActivity.this, GroupChatActivity.this);
                    ((MessageHistoryTask) loadTask).execute(new MessageHistoryRequest2(room.getId(), msg.getTimestamp(), 30));
                }
            }
        });
    }

    /**
     * Voice changes are only logged; sending depends on multiUserChat and the room state, not on
     * voice.
     */
    @Override
    public void voiceGranted() {
        Log.d("GroupChat", "voiceGranted");
    }

    @Override
    public void voiceGranted(String participant) {

    }

    @Override
    public void voiceRevoked() {
        Log.d("GroupChat", "voiceRevoked");
    }

    @Override
    public void voiceRevoked(String participant) {

    }

    /**
     * Usernames of members and owners. LoadMembersTask replaces them; updateMemberList, joined and
     * the member adapter read them. They start empty, so a joined event before the first load
     * always triggers a reload.
     */
    List<String> memberJids = new ArrayList<String>(), ownerJids = new ArrayList<String>();
}
