package com.elnetec.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.model.ChatMessage;
import com.elnetec.model.Contact;
import com.elnetec.tasks.ApiTask;
import com.elnetec.utils.JidUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the one-to-one and group chat screens. It shows the messages (index 0 is the newest,
 * drawn at the bottom), the input bar and the typing and loading rows, and calls the hooks:
 * sendMessage when Send is tapped, onTypingStarted/onTypingStopped while the user types,
 * loadOlderMessages when the oldest message comes into view, onMessageShown for each message
 * drawn, deleteMessage after a long press is confirmed. After setupViews it runs
 * reloadMessages, restoreState and refreshChat; when XMPP connects again refreshChat or
 * resumeChat. Subclasses answer the tasks they start (TaskCallback).
 */
public abstract class BaseChatActivity extends BaseActivity implements TaskCallback {

    private static final long TYPING_PAUSE_MS = 3000;

    /** The user id of the other party (one-to-one chat). */
    protected String userId;
    /** The signed-in user's id. */
    protected String localUser;
    protected String chatId;
    /** Id of the newest message shown (index 0), or null. */
    protected String firstMessageId;
    protected boolean typingSent;
    protected ApiTask loadTask;

    protected View rootView;
    protected RecyclerView messageList;
    protected LinearLayoutManager layoutManager;
    protected MessageAdapter messageAdapter;
    protected View inputContainer;
    protected EditText messageInput;
    protected View sendButton;
    protected View attachButton;
    protected View emojiButton;
    protected View cameraButton;
    protected View voiceButton;

    private final Handler handler = new Handler();
    private boolean typing;
    private MediaPlayer player;
    private final Runnable typingPause = new Runnable() {
        @Override
        public void run() {
            if (typing) {
                typing = false;
                onTypingStopped();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localUser = currentUserId;
    }

    /** While shown, a one-to-one chat is the open chat (ElneTecApplication.activeChatUser). */
    @Override
    protected void onResume() {
        super.onResume();
        if (userId != null) {
            ElneTecApplication.activeChatUser = JidUtils.getUsername(userId);
        }
    }

    @Override
    protected void onPause() {
        if (userId != null && JidUtils.getUsername(userId).equals(ElneTecApplication.activeChatUser)) {
            ElneTecApplication.activeChatUser = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /** Binds the chat views, then shows the stored messages and restores the chat. */
    public void setupViews() {
        rootView = findViewById(R.id.chat_root);
        messageList = findViewById(R.id.message_list);
        inputContainer = findViewById(R.id.input_container);
        messageInput = findViewById(R.id.message_input);
        sendButton = findViewById(R.id.btn_chat_send);
        attachButton = findViewById(R.id.btn_chat_attach);
        emojiButton = findViewById(R.id.btn_chat_emoji);
        cameraButton = findViewById(R.id.btn_chat_camera);
        voiceButton = findViewById(R.id.btn_chat_voice);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        messageList.setLayoutManager(layoutManager);
        messageAdapter = new MessageAdapter();
        messageList.setAdapter(messageAdapter);
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The oldest message sits at the last position (drawn at the top).
                if (dy < 0 && !messageAdapter.loadingMore && messageAdapter.getMessages().size() > 0
                        && layoutManager.findLastVisibleItemPosition() >= messageAdapter.getItemCount() - 1) {
                    loadOlderMessages();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(typingPause);
                if (s.length() == 0) {
                    typingPause.run();
                } else {
                    if (!typing) {
                        typing = true;
                    }
                    onTypingStarted();
                    handler.postDelayed(typingPause, TYPING_PAUSE_MS);
                }
            }
        });

        updateTitle();
        reloadMessages();
        restoreState();
        refreshChat();
    }

    private void send() {
        CharSequence text = messageInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (sendMessage(text, 0)) {
            messageInput.setText("");
        }
    }

    /** The input's Enter key: 1 sends the message, anything else starts a new line. */
    public void applyInputSetting(int setting) {
        if (setting == 1) {
            messageInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
            messageInput.setRawInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
            messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        send();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            messageInput.setImeOptions(EditorInfo.IME_ACTION_NONE);
            messageInput.setRawInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
                    | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
            messageInput.setOnEditorActionListener(null);
        }
    }

    /** Opens the keyboard for the input language (the device's input method). */
    public void showCustomKeyboard() {
        showKeyboard(messageInput);
    }

    /** Message text size step: 0 normal, each step 2sp larger. */
    public void applyFontSize(int size) {
        messageAdapter.textSize = 15 + 2 * Math.max(0, size);
        messageAdapter.notifyDataSetChanged();
    }

    /** Plays a voice message (its body is the audio address). */
    public void autoPlayMessage(ChatMessage message, boolean play) {
        if (player != null) {
            player.release();
            player = null;
        }
        if (!play || TextUtils.isEmpty(message.getBody())) {
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(message.getBody());
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
            player = mediaPlayer;
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
        }
    }

    /** The contact's name, or its user id when it has none. */
    public String getDisplayName(Contact contact) {
        if (contact == null) {
            return "";
        }
        if (!TextUtils.isEmpty(contact.getName())) {
            return contact.getName();
        }
        return JidUtils.getUsername(contact.getJid());
    }

    public void scrollToBottom() {
        if (messageList != null) {
            messageList.scrollToPosition(0);
        }
    }

    /** A short tone for a message that arrives while the chat is on screen, when sound is set. */
    public void notifyIncomingMessage(ChatMessage message, boolean sound) {
        if (!sound) {
            return;
        }
        try {
            final android.media.ToneGenerator tone = new android.media.ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
            tone.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 120);
            messageList.postDelayed(tone::release, 300);
        } catch (RuntimeException e) {
            // no audio output available
        }
    }

    /** Tells the user that the group can no longer be written to (left, or membership revoked). */
    public void showRoomClosed() {
        showMessage(R.string.msg_room_closed);
    }

    // Hooks

    /** Shows the chat's title. */
    void updateTitle() {
    }

    /** Loads messages older than the oldest one shown. */
    void loadOlderMessages() {
    }

    /** Sends the text; true when it was accepted and the input can be cleared. */
    public boolean sendMessage(CharSequence text, int option) {
        return false;
    }

    public void deleteMessage(ChatMessage message) {
    }

    /** Called when a message is drawn on screen. */
    public void onMessageShown(ChatMessage message, int position) {
    }

    public void onTypingStarted() {
    }

    public void onTypingStopped() {
    }

    public void openChatSession() {
    }

    public void reloadMessages() {
    }

    public void refreshChat() {
    }

    public void resumeChat() {
    }

    @Override
    public void onConnected() {
        super.onConnected();
        refreshChat();
    }

    @Override
    public void onReconnected() {
        super.onReconnected();
        resumeChat();
    }

    private void confirmDelete(final ChatMessage message) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_delete_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMessage(message);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The body, or for a member notice (type 5 removed, 6 left, JSON body) a line naming the member. */
    private String bodyText(ChatMessage message) {
        String body = message.getBody() != null ? message.getBody() : "";
        if (message.getType() != 5 && message.getType() != 6) {
            return body;
        }
        try {
            JSONObject member = new JSONObject(body);
            String name = (member.optString("firstname") + " " + member.optString("lastname")).trim();
            return getString(message.getType() == 5 ? R.string.msg_member_removed : R.string.msg_member_left,
                    name.isEmpty() ? member.optString("username_xmpp") : name);
        } catch (JSONException e) {
            return body;
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The messages of the chat, newest first, with a typing row before them (drawn at the bottom)
     * and a loading row after them (drawn at the top) while shown.
     */
    public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_MESSAGE = 0;
        private static final int TYPE_TYPING = 1;
        private static final int TYPE_LOADING = 2;

        private final List<ChatMessage> messages = new ArrayList<>();
        private boolean typingShown;
        private boolean loadingMore;
        private boolean roomActive = true;
        int textSize = 15;

        public List<ChatMessage> getMessages() {
            return messages;
        }

        public ChatMessage getMessage(int index) {
            return messages.get(index);
        }

        /** The message index of an adapter position. */
        public int getMessageIndex(int position) {
            return typingShown ? position - 1 : position;
        }

        /** The adapter position of a message, or -1. */
        public int getPosition(ChatMessage message) {
            int index = messages.indexOf(message);
            return index < 0 ? -1 : (typingShown ? index + 1 : index);
        }

        /** Adds a new message as the newest. */
        public void addMessage(ChatMessage message) {
            messages.add(0, message);
        }

        /** Adds older messages after the ones shown. */
        public void addMessages(List<ChatMessage> older) {
            messages.addAll(older);
        }

        public void insertMessages(List<ChatMessage> list, int index) {
            messages.addAll(index, list);
        }

        public void setMessages(List<ChatMessage> list) {
            messages.clear();
            messages.addAll(list);
            notifyDataSetChanged();
        }

        public void removeMessage(ChatMessage message) {
            messages.remove(message);
            notifyDataSetChanged();
        }

        public boolean isTyping() {
            return typingShown;
        }

        public void setTyping(boolean typing) {
            typingShown = typing;
            notifyDataSetChanged();
        }

        public void setLoadingMore(boolean loading) {
            loadingMore = loading;
            notifyDataSetChanged();
        }

        /** An inactive room shows its messages without taking new actions on them. */
        public void setRoomActive(boolean active) {
            roomActive = active;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return messages.size() + (typingShown ? 1 : 0) + (loadingMore ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (typingShown && position == 0) {
                return TYPE_TYPING;
            }
            if (loadingMore && position == getItemCount() - 1) {
                return TYPE_LOADING;
            }
            return TYPE_MESSAGE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout row = new FrameLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setPadding(dp(12), dp(4), dp(12), dp(4));
            TextView text = new TextView(parent.getContext());
            text.setPadding(dp(12), dp(8), dp(12), dp(8));
            row.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FrameLayout row = (FrameLayout) holder.itemView;
            TextView text = (TextView) row.getChildAt(0);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) text.getLayoutParams();
            int type = getItemViewType(position);
            row.setOnLongClickListener(null);
            if (type != TYPE_MESSAGE) {
                text.setText(type == TYPE_TYPING ? R.string.txt_typing : R.string.txt_loading_more);
                text.setTextColor(Color.GRAY);
                text.setBackgroundColor(Color.TRANSPARENT);
                params.gravity = type == TYPE_TYPING ? Gravity.START : Gravity.CENTER_HORIZONTAL;
                text.setLayoutParams(params);
                return;
            }
            final int index = getMessageIndex(position);
            final ChatMessage message = messages.get(index);
            boolean own = localUser != null && localUser.equals(message.getSender());
            String time = DateFormat.getTimeFormat(BaseChatActivity.this).format(new Date(message.getTimestamp()));
            if (own && message.getStatus() >= ChatMessage.STATUS_SENT && message.getStatus() <= ChatMessage.STATUS_READ) {
                time += "  " + getResources().getStringArray(R.array.message_states)[message.getStatus() - 1];
            }
            text.setText(bodyText(message) + "\n" + time);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            text.setTextColor(own ? Color.WHITE : Color.BLACK);
            text.setBackgroundColor(own ? getResources().getColor(R.color.colorPrimary) : Color.WHITE);
            params.gravity = own ? Gravity.END : Gravity.START;
            text.setLayoutParams(params);
            if (roomActive) {
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmDelete(message);
                        return true;
                    }
                });
            }
            onMessageShown(message, position);
        }
    }
}
