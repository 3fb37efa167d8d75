/*
 * Shows a one-to-one conversation with the user in userId, on top of BaseChatActivity. onCreate
 * resolves userId, builds the views and registers three local broadcast receivers, and onDestroy
 * unregisters them. Message events arrive as ACTION_RECEIVED_MESSAGE broadcasts whose integer
 * "type" extra selects a change to messageAdapter. Each change is then posted to messageList so
 * the redraw runs on the view's thread. Text, chat states, read receipts and deletions are sent
 * through chatSession, which openChatSession takes from XmppClient. History comes from ChatDao
 * first and from LoadMessagesTask when the local store has nothing, while contact data is kept in
 * ElneTecApplication.accountCache through RosterLoadTask.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.api.request.ContactSyncParams;
import com.elnetec.network.requests.MessageHistoryRequest;
import com.elnetec.managers.InputModeManager;
import com.elnetec.session.SessionManager;
import com.elnetec.db.dao.ChatDao;
import com.elnetec.model.ChatMessage;
import com.elnetec.model.Contact;
import com.elnetec.calls.helpers.CallLauncher;
import com.elnetec.tasks.ApiTask;
import com.elnetec.tasks.LoadMessagesTask;
import com.elnetec.task.RosterLoadTask;
import com.elnetec.tasks.SendReceiptTask;
import com.elnetec.tasks.UiRunnable;
import com.elnetec.xmpp.XmppClient;
import com.elnetec.utils.AppConstants;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.JidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;

/**
 * Implements ChatMessageListener so it can be added to chatSession in openChatSession; the task
 * callbacks (onTaskStarted, onTaskFailed, onTaskCompleted) receive both RosterLoadTask and
 * LoadMessagesTask results.
 */
public class ChatActivity extends BaseChatActivity implements ChatMessageListener {

    /**
     * Set by openChatSession and null when XmppClient returned no chat. sendMessage and the
     * receipt batch in onMessageShown check it; the chat-state, read and delete sends call it
     * inside try blocks, so a null session ends in their catch.
     */
    private Chat chatSession;
    /**
     * Holds the latest receipt batch; onMessageShown starts a new one only when this is null or
     * FINISHED, so batches do not overlap.
     */
    private SendReceiptTask sendReceiptTask;

    /**
     * Applies message events for the open conversation only: an intent without a user_id extra, or
     * with one different from userId, is ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the extra is absent, which matches none of the branches below, so
            // such an intent changes nothing.
            int type = intent.getIntExtra("type", 0);

            if(intent.hasExtra("user_id") && userId.equals(intent.getStringExtra("user_id"))) {
                // Type 6 is what sendMessage broadcasts for a message it has just sent; an
                // existing entry with the same id is replaced in place, otherwise the message is
                // appended.
                if (type == 6) {
                    boolean found = false;
                    ChatMessage message = (ChatMessage) intent.getSerializableExtra("message");
                    // Index 0 is the newest row, so this scans from the newest entry down. It
                    // stops after 20 entries, or at the first entry that has an id and is older
                    // than the incoming message; entries without an id are skipped. Example: with
                    // the matching copy at index 25, the loop ends at 20, found stays false and
                    // the message is appended.
                    for (int i = 0; i < messageAdapter.getMessages().size(); i++) {
                        if (i >= 20) {
                            break;
                        }
                        ChatMessage old = messageAdapter.getMessages().get(i);
                        if (old.getId() != null) {
                            if (old.getId().equals(message.getId())) {
                                found = true;
                                messageAdapter.getMessages().set(i, message);
                                break;
                            } else if (old.getTimestamp() < message.getTimestamp()) {
                                break;
                            }
                        }
                    }
                    if (!found) {
                        messageAdapter.addMessage(message);
                    }
                    // The scroll position is read before the refresh is posted, so it reflects
                    // where the user was before the new row appears.
                    boolean scroll = false;
                    if (messageAdapter != null) {
                        scroll = DisplayUtils.isScrolledToBottom(layoutManager);
                        final boolean fScroll = scroll;
                        messageList.post(new UiRunnable(scroll) {
                            @Override
                            public void run() {
                                // Exactly one of setTyping(false) and notifyDataSetChanged runs,
                                // so a visible typing row is cleared instead of doing a full
                                // redraw.
                                if (messageAdapter.isTyping()) {
                                    messageAdapter.setTyping(false);
                                } else {
                                    messageAdapter.notifyDataSetChanged();
                                }
                                if (fScroll) {
                                    scrollToBottom();
                                }
                            }
                        });
                    }
                    // Auto-play applies only when the own user id does not end with the sender,
                    // the auto-play setting is on and the media type is 1; otherwise the message
                    // is only shown.
                    if (!ElneTecApplication.getOwnContact(ElneTecApplication.getInstance()).getUserId().endsWith(message.getSender())) {
                        if (SessionManager.getInstance(ElneTecApplication.getInstance()).isAutoPlayEnabled()) {
                            if (message.getMediaType() == 1) {
                                autoPlayMessage(message, true);
                            }

                        }
                    }
                }else if(type == 4) {
                    // Type 4 shows the typing row. The list follows it to the bottom only if the
                    // user was already there, so reading older messages is not interrupted.
                    if(messageAdapter == null)
                        return;
                    if(DisplayUtils.isScrolledToBottom(layoutManager)) {
                        messageList.post(new Runnable() {
                            @Override
                            public void run() {
                                messageAdapter.setTyping(true);
                                scrollToBottom();
                            }
                        });
                    } else {
                        messageList.post(new Runnable() {
                            @Override
                            public void run() {
                                messageAdapter.setTyping(true);
                            }
                        });
                    }
                } else if(type == 5) {
                    // Type 5 hides the typing row.
                    if(messageAdapter == null)
                        return;
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            messageAdapter.setTyping(false);
                        }
                    });

                }else if(type == 2){
                    // Type 2 marks the message with message_id as delivered unless it is already
                    // read, so a late delivery event cannot lower the status; only the first match
                    // changes and is redrawn.
                    String id = intent.getStringExtra("message_id");
                    if(messageAdapter == null) return;
                    for(ChatMessage m : messageAdapter.getMessages())
                    {
                        if(m.getId()!=null && m.getId().equals(id) && m.getStatus() != ChatMessage.STATUS_READ) {
                            m.setStatus(ChatMessage.STATUS_DELIVERED);
                            messageList.post(new Runnable() {
                                @Override
                                public void run() {
                                    messageAdapter.notifyDataSetChanged();
                                }
                            });
                            break;
                        }
                    }
                }else if(type == 3){
                    // Type 3 marks message_id as read, plus any entries after it in list order
                    // whose recipient is userId. The list is redrawn even when no entry matches.
                    String id = intent.getStringExtra("message_id");
                    boolean read = false;
                    if(messageAdapter == null) return;
                    // Messages to this user after the read one are read as well.
                    for(ChatMessage m : messageAdapter.getMessages())
                    {
                        if(m.getId()!=null && m.getId().equals(id)) {
                            m.setStatus(ChatMessage.STATUS_READ);
                            read = true;
                        }else if(read && m.getRecipient().equals(userId)){
                            m.setStatus(ChatMessage.STATUS_READ);
                        }

                    }
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            messageAdapter.notifyDataSetChanged();
                        }
                    });

                }else if(type == 1) {
                    // Type 1 carries an exist flag that defaults to true. When set, the shown
                    // entry with the same id takes the new timestamp, body and metadata, only that
                    // row is refreshed, and nothing is added if no entry matches.
                    ChatMessage message = (ChatMessage) intent.getSerializableExtra("message");
                    boolean exist = intent.getBooleanExtra("exist", true);
                    if(messageAdapter == null) return;
                    if(exist) {
                        // Update the stored copy of a message that is already shown.
                        for(ChatMessage m : messageAdapter.getMessages())
                        {
                            if(m.getId()!=null && m.getId().equals(message.getId())) {
                                m.setTimestamp(message.getTimestamp());
                                m.setBody(message.getBody());
                                m.setMetadata(message.getMetadata());
                                messageAdapter.notifyItemChanged(messageAdapter.getPosition(m));
                                break;
                            }
                        }
                        return;
                    }
                    // Even with exist false the list is checked for the id, so a message delivered
                    // twice is added once.
                    final boolean fScroll = DisplayUtils.isScrolledToBottom(layoutManager);
                    for(ChatMessage m : messageAdapter.getMessages())
                    {
                        if(m.getId()!=null && m.getId().equals(message.getId())) {
                            exist = true;
                            break;
                        }
                    }
                    if(exist) return;
                    messageAdapter.addMessage(message);
                    messageList.post(new UiRunnable(fScroll) {
                        @Override
                        public void run() {
                            if (messageAdapter.isTyping()) {
                                messageAdapter.setTyping(false);
                            } else {
                                messageAdapter.notifyDataSetChanged();
                            }
                            if (fScroll) {
                                scrollToBottom();
                            }
                        }
                    });

                }else if(type == 8) {
                    // Type 8 replaces the entry with the same id by the received object in place;
                    // nothing is added when no entry matches.
                    ChatMessage m = (ChatMessage) intent.getSerializableExtra("message");
                    if(messageAdapter==null){
                        return;
                    }

                    for(int i = 0; i< messageAdapter.getMessages().size(); i++)
                    {
                        ChatMessage old = messageAdapter.getMessages().get(i);
                        if(old != null && old.getId() != null && old.getId().equals(m.getId())){
                            messageAdapter.getMessages().set(i,m);
                            messageList.post(new UiRunnable(false) {
                                @Override
                                public void run() {
                                    messageAdapter.notifyDataSetChanged();
                                }
                            });
                            break;
                        }
                    }

                } else if(type == 7) {
                    // Type 7 removes the entry with message_id. The loop stops right after the
                    // removal, so it does not keep iterating over the changed list; the redraw is
                    // posted either way.
                    String id = intent.getStringExtra("message_id");
                    if(messageAdapter == null) return;
                    for(ChatMessage m : messageAdapter.getMessages())
                    {
                        if(m.getId()!=null && m.getId().equals(id)) {
                            messageAdapter.getMessages().remove(m);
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
    };

    /**
     * Redraws the rows and the title when a roster update names this conversation's user; updates
     * for other users are ignored.
     */
    private BroadcastReceiver rosterReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("user_id");
            if(userId.equals(name)) {
                messageAdapter.notifyDataSetChanged();
                updateTitle();
            }
        }
    };

    /**
     * Handles reloaded history for one-to-one chats only (is_group false).
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean group = intent.getBooleanExtra("is_group",false);
            if(!group) {
                // If the newest row is still the one recorded in firstMessageId, stored messages
                // since its timestamp are inserted at position 0. Otherwise the list is reloaded
                // from ChatDao with the same arguments reloadMessages uses and scrolled to the
                // bottom.
                if (firstMessageId != null && messageAdapter.getMessages().get(0).getId().equals(firstMessageId)) {
                    List<ChatMessage> messages = ChatDao.getInstance(ChatActivity.this).getMessagesSince(userId,messageAdapter.getMessages().get(0).getTimestamp());
                    messageAdapter.insertMessages(messages,0);
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            messageAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    List<ChatMessage> messages = ChatDao.getInstance(ChatActivity.this).getMessages(userId,0,0,30);
                    messageAdapter.setMessages(messages);
                    scrollToBottom();
                }
            }
        }
    };

    /**
     * After the base reload, refills the list from ChatDao and then calls loadMessages to ask the
     * server from the newest shown timestamp. Everything is posted to messageList so it runs after
     * pending view work.
     */
    @Override
    public void reloadMessages() {

        super.reloadMessages();
        messageList.post(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> messages = ChatDao.getInstance(ChatActivity.this).getMessages(userId,0,0,30);
                messageAdapter.setMessages(messages);
                scrollToBottom();
                loadMessages();
            }
        });

    }

    /**
     * Rebinds chatSession and records the id of the newest row, so reloadReceiver can later tell
     * whether the list was replaced. A roster sync for userId starts when the cache has no entry
     * or one that is not synced.
     */
    @Override
    public void refreshChat() {
        super.refreshChat();

        openChatSession();
        firstMessageId = messageAdapter.getMessages().size()>0?messageAdapter.getMessages().get(0).getId():null;

        if(!ElneTecApplication.accountCache.containsKey(userId) || !ElneTecApplication.accountCache.get(userId).isSynced()) {
            RosterLoadTask task = new RosterLoadTask(this,this);
            task.execute(new ContactSyncParams(SessionManager.getInstance(this).getToken(), Arrays.asList(userId)));
        }

    }

    /**
     * Does the same work as refreshChat, after the base resume instead of the base refresh.
     */
    @Override
    public void resumeChat() {
        super.resumeChat();

        openChatSession();
        firstMessageId = messageAdapter.getMessages().size()>0?messageAdapter.getMessages().get(0).getId():null;

        if(!ElneTecApplication.accountCache.containsKey(userId) || !ElneTecApplication.accountCache.get(userId).isSynced()) {
            RosterLoadTask task = new RosterLoadTask(this,this);
            task.execute(new ContactSyncParams(SessionManager.getInstance(this).getToken(), Arrays.asList(userId)));
        }

    }

    /**
     * Asks XmppClient for the chat with userId's address. The inline listener given to getChat
     * does nothing, and this activity is added as a listener only when a chat is returned.
     */
    @Override
    public void openChatSession() {
        String user = userId + "@messenger.example";
        XmppClient manager = XmppClient.getInstance(this);
        chatSession = manager.getChat(user, new ChatMessageListener() {
            @Override
            public void processMessage(Chat chat, Message message) {
                // Messages are handled by the listener added below.
            }
        });
        if(chatSession != null)
            chatSession.addMessageListener(this);
        else
        {
            manager = XmppClient.getInstance(this);
        }
    }

    /**
     * Picks the keyboard once the root view has been laid out. The custom keyboard is used only
     * when InputModeManager reports the custom mode for this user and the own contact's language
     * is a key of CUSTOM_INPUT_LANGUAGES; otherwise the system keyboard is used. Both paths first
     * apply the stored input setting and let the window resize.
     */
    @Override
    public void setupViews() {
        super.setupViews();

        if(InputModeManager.getInstance(this).getMode(userId) == InputModeManager.MODE_CUSTOM_INPUT && AppConstants.CUSTOM_INPUT_LANGUAGES.containsKey(ElneTecApplication.getOwnContact(this).getLanguage()))
        {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    applyInputSetting(SessionManager.getInstance(ChatActivity.this).getInputSetting());
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    messageInput.requestFocus();
                    showCustomKeyboard();
                }
            });

        }else{
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    applyInputSetting(SessionManager.getInstance(ChatActivity.this).getInputSetting());
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    showKeyboard(messageInput);
                }
            });
        }

        // Both toolbar buttons start a call to userId. The second argument to startCall is false
        // for the voice button and true for the video button.
        setRightButton(R.mipmap.ic_nav_voice_call, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallLauncher.startCall(ChatActivity.this, userId, false, true);
            }
        });
        setSecondActionButton(R.mipmap.ic_nav_video_call, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallLauncher.startCall(ChatActivity.this, userId, true, true);
            }
        });
    }

    /**
     * Pages backwards from the oldest shown message, which is the last entry. Stored messages
     * before its timestamp are appended from ChatDao, and only when the store returns none does
     * LoadMessagesTask ask the server with refresh false; onTaskCompleted then appends that
     * result.
     */
    @Override
    void loadOlderMessages() {
        if(messageAdapter.getMessages().size()>0)
        {
            List<ChatMessage> messages = ChatDao.getInstance(ChatActivity.this).getMessages(userId,messageAdapter.getMessages().get(messageAdapter.getMessages().size()-1).getTimestamp(),0,30);
            if(messages.size() == 0) {
                loadTask = new LoadMessagesTask(this, ChatActivity.this);
                ((LoadMessagesTask)loadTask).execute(new MessageHistoryRequest(userId,messageAdapter.getMessage(messageAdapter.getMessages().size()-1).getTimestamp(),false,30));
            }else{
                messageAdapter.addMessages(messages);
                messageList.post(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.notifyDataSetChanged();
                    }
                });
            }

        }else{
            // With nothing shown, the server is asked from the current time, as loadMessages does.
            loadTask = new LoadMessagesTask(this, ChatActivity.this);
            ((LoadMessagesTask)loadTask).execute(new MessageHistoryRequest(userId,new Date().getTime(),false,30));
        }

    }

    /**
     * Cancels any earlier load before starting a new one. History is requested with refresh true
     * from the newest shown timestamp, or from now when the list is empty, and onTaskCompleted
     * then replaces the list with everything ChatDao holds for userId.
     */
    private void loadMessages() {
        if(loadTask != null)
            loadTask.cancel(true);
        loadTask = new LoadMessagesTask(this, ChatActivity.this);
        long since = new Date().getTime();
        if(messageAdapter.getMessages().size()>0)
            since = messageAdapter.getMessages().get(0).getTimestamp();
        ((LoadMessagesTask)loadTask).execute(new MessageHistoryRequest(userId,since,true,30));
    }

    @Override
    public void onTypingStopped() {
        // Clearing typingSent lets the next keystroke send composing again; onTypingStarted
        // sends only once until then.
        typingSent = false;
        try {

            // Sends a chat-state message with the paused element in the chatstates namespace; any
            // failure, including a null chatSession, is swallowed.
            Message nmessage = new Message();
            nmessage.setFrom(localUser + "@messenger.example");
            nmessage.setTo(userId + "@messenger.example");
            nmessage.setType(Message.Type.chat);
            nmessage.addExtension(StandardExtensionElement.builder("paused", "http://jabber.org/protocol/chatstates").build());
            chatSession.sendMessage(nmessage);
        }catch(Exception e){
            // Ignored.
        }
    }

    /**
     * Sends a composing chat state once per typing burst. typingSent is set before sending, so a
     * failed send is not retried until onTypingStopped clears the flag.
     */
    @Override
    public void onTypingStarted() {
        try {
            if (!typingSent) {
                typingSent = true;
                Message message = new Message();
                message.setFrom(localUser + "@messenger.example");
                message.setTo(userId + "@messenger.example");
                message.setType(Message.Type.chat);
                message.addExtension(StandardExtensionElement.builder("composing", "http://jabber.org/protocol/chatstates").build());
                chatSession.sendMessage(message);
            }
        }catch(Exception e){

        }
    }

    /**
     * Falls back to the raw userId while the contact is not cached; onTaskCompleted sets the
     * display name once a roster load fills the cache.
     */
    @Override
    void updateTitle() {
        String tl = userId;
        if(ElneTecApplication.accountCache.containsKey(userId)){
            Contact c = ElneTecApplication.accountCache.get(userId);
            tl = getDisplayName(c);

        }
        setTitleText(tl);
    }

    @Override
    public void onSupportActionModeStarted(androidx.appcompat.view.ActionMode mode) {
        super.onSupportActionModeStarted(mode);
    }

    /**
     * Runs when a row is displayed, and acts only on unread messages whose sender is userId.
     */
    @Override
    public void onMessageShown(final ChatMessage message, final int position) {
        if(message.getSender().equals(userId)) {
            if(message.getStatus() != ChatMessage.STATUS_READ) {
                // With a network, a read receipt naming the message id is sent. The message is
                // marked read in memory and in ChatDao only after sendMessage returns without
                // throwing.
                if (DisplayUtils.isNetworkAvailable(this)) {
                    try{
                        Message nmessage = new Message();
                        Log.d("ChatScreen", "Showing message" + message.getId());
                        nmessage.setTo(userId + "@messenger.example");
                        nmessage.setFrom(localUser + "@messenger.example");
                        nmessage.setType(Message.Type.chat);
                        nmessage.addExtension(StandardExtensionElement.builder("read","urn:xmpp:delivery").addAttribute("message-id",message.getId()).build());
                        chatSession.sendMessage(nmessage);
                        message.setStatus(ChatMessage.STATUS_READ);

                        ChatDao.getInstance(this).updateStatus(message.getId(), ChatMessage.STATUS_READ);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                // Apart from the network check, the messages after this row's index go to a single
                // SendReceiptTask. Example: with 10 messages and the row at index 3, entries 4 to
                // 9 form the batch; a row at the last index, or a batch that is still running,
                // starts nothing.
                if (chatSession != null && (sendReceiptTask == null || sendReceiptTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    int index = messageAdapter.getMessageIndex(position);
                    int start = index + 1;
                    List<ChatMessage> pushList = new ArrayList<>();
                    if (start < messageAdapter.getMessages().size()) {
                        for (int i = start; i < messageAdapter.getMessages().size();i++) {
                            pushList.add(messageAdapter.getMessages().get(i));
                        }

                        sendReceiptTask = new SendReceiptTask(this,chatSession,userId, pushList);
                        sendReceiptTask.execute();
                    }
                }
            }
        }

    }

    /**
     * Only message loads show the loading row; roster loads have no visible progress.
     */
    @Override
    public void onTaskStarted(ApiTask task) {
        if(task instanceof LoadMessagesTask){
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.setLoadingMore(true);
                }
            });
        }
    }

    /**
     * A failed message load hides the loading row and reports the error; roster failures are not
     * handled here.
     */
    @Override
    public void onTaskFailed(ApiTask task, Exception error) {
        if(task instanceof LoadMessagesTask) {
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.setLoadingMore(false);
                }
            });
            showError(error);
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        if(task instanceof RosterLoadTask) {
            if (task instanceof RosterLoadTask) {
                // Merges roster results by the username part of each jid. New contacts are cached,
                // and known ones are updated in place so references already held see the change.
                for (Contact c : (List<Contact>) result) {
                    Contact cache = ElneTecApplication.accountCache.get(JidUtils.getUsername(c.getJid()));
                    if (cache == null)
                        ElneTecApplication.accountCache.put(JidUtils.getUsername(c.getJid()), c);
                    else
                        cache.update(c);

                }

                if (ElneTecApplication.accountCache.containsKey(userId)) {
                    Contact old = ElneTecApplication.accountCache.get(userId);
                    String nm = getDisplayName(old);
                    setTitleText(nm);

                    if (messageAdapter != null)
                        messageAdapter.notifyDataSetChanged();
                }
            }
        }else if(task instanceof  LoadMessagesTask){
            // userId is added to refreshKeys after every finished message load, whether refresh or
            // paged.
            ElneTecApplication.refreshKeys.add(userId);
            // A refresh replaces the list with all stored messages for userId instead of using the
            // returned page; the loading row is hidden here only when that leaves the list empty.
            if(((LoadMessagesTask) task).isRefresh())
            {
                messageAdapter.setMessages(ChatDao.getInstance(this).getAllMessages(userId));
                if(messageAdapter.getMessages().size()==0) {
                    messageAdapter.setLoadingMore(false);
                }
            }else{
                List<ChatMessage> display;
                // A paged result may overlap what is shown. The position of the oldest shown
                // message in the result is found, and only the entries after it are appended.
                // Example: the list ends with id B and the result is A, B, C, D, so start is 1 and
                // C and D are appended; if B is absent, start stays -1 and the whole result is
                // appended.
                int start = -1;
                if(messageAdapter.getMessages().size() != 0) {
                    String lastId = messageAdapter.getMessages().get(messageAdapter.getMessages().size()-1).getId();

                    for (ChatMessage message : (List<ChatMessage>) result) {
                        if (message.getId().equals(lastId)) {
                            start = ((List<ChatMessage>) result).indexOf(message);
                        }
                    }
                }
                // Skip the messages that are already shown.
                if(start != -1 && ((List<ChatMessage>) result).size() != 0){
                    display = new ArrayList<ChatMessage>();
                    for (int i = start+1; i< ((List<ChatMessage>) result).size(); i++)
                    {
                        display.add(((List<ChatMessage>) result).get(i));
                    }
                }else{
                    display = (List<ChatMessage>)result;
                }
                if(display.size()>0) {
                    messageAdapter.addMessages(display);
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            // A page shorter than 30 is taken as the end of history and hides the
                            // loading row; a full page keeps the row and only redraws.
                            if (((List) result).size() < 30) {
                                messageList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageAdapter.setLoadingMore(false);
                                    }
                                });

                            } else {
                                messageAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                }else{
                    // A page with nothing new also ends the loading state.
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            messageAdapter.setLoadingMore(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false without sending when there is no chatSession, no network, or when sendText
     * returns null. A sent message is broadcast as type 6, so messageReceiver shows it through the
     * same path as other events; user_id names the other party whichever side is the sender.
     */
    @Override
    public boolean sendMessage(CharSequence text, int autodeleteTimeout) {

        if(chatSession!=null && DisplayUtils.isNetworkAvailable(this)) {
            ChatMessage m = XmppClient.getInstance(this).sendText(chatSession, userId, text, autodeleteTimeout);
            if (m!= null) {
                Intent intent = new Intent("com.elnetec.ACTION_RECEIVED_MESSAGE");
                intent.putExtra("type", 6);
                intent.putExtra("user_id", m.getSender().equals(localUser) ? m.getRecipient() : m.getSender());
                intent.putExtra("message", m);
                LocalBroadcastManager.getInstance(ElneTecApplication.getInstance()).sendBroadcast(intent);
                scrollToBottom();
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a delete request naming the message id, with flag 2 when userId sent the message and 1
     * otherwise. The message is then removed from ChatDao and the adapter. Because those steps
     * follow the send inside the try, a failed send leaves the local copy in place.
     */
    @Override
    public void deleteMessage(ChatMessage message) {
        try {
            Message nmessage = new Message();
            nmessage.setTo(userId + "@messenger.example");
            nmessage.setFrom(localUser + "@messenger.example");
            nmessage.setType(Message.Type.chat);

            nmessage.addExtension(StandardExtensionElement.builder("delete", "urn:xmpp:delivery")
                    .addAttribute("message-id", message.getId())
                    .addAttribute("flag", userId.equals(message.getSender()) ? "2" : "1")
                    .build());
            chatSession.sendMessage(nmessage);
            ChatDao.getInstance(this).delete(message.getId());
            messageAdapter.removeMessage(message);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // userId comes from the saved state on recreation and from the launching intent otherwise,
        // reduced by JidUtils in both cases. It must be set before setupViews and the receivers,
        // which all read it.
        userId = JidUtils.getUsername(savedInstanceState != null ? savedInstanceState.getString("user") : getIntent().getStringExtra("user"));
        setupViews();

        LocalBroadcastManager.getInstance(this).registerReceiver(rosterReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_UPDATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.elnetec.ACTION_RECEIVED_MESSAGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver,  new IntentFilter("com.elnetec.ACTION_RELOADED_MESSAGES"));

        // Here a sync starts only when the cache has no entry for userId; onResume also covers an
        // entry that is not synced.
        if(!ElneTecApplication.accountCache.containsKey(userId)) {
            RosterLoadTask task = new RosterLoadTask(this,this);
            task.execute(new ContactSyncParams(SessionManager.getInstance(this).getToken(), Arrays.asList(userId)));
        }
    }

    @Override
    protected void onDestroy(){
        // Unregisters each receiver that onCreate registered, so broadcasts stop reaching the
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the rows so status changes made while paused are shown, then syncs the contact
        // when it is missing or not synced.
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }

        if(!ElneTecApplication.accountCache.containsKey(userId) || !ElneTecApplication.accountCache.get(userId).isSynced()) {
            RosterLoadTask task = new RosterLoadTask(this,this);
            task.execute(new ContactSyncParams(SessionManager.getInstance(this).getToken(), Arrays.asList(userId)));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves userId under the key onCreate reads, so a recreated activity reopens the same
        // conversation.
        outState.putString("user", userId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Left empty: the activity is registered on chatSession, but messages reach the screen through
     * the messageReceiver broadcasts.
     */
    @Override
    public void processMessage(Chat chat, Message message) {}

}
