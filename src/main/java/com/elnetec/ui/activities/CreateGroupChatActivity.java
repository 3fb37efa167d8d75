/*
 * Lets the user create an XMPP group chat, or view and manage an existing one, depending on
 * whether a ChatRoom arrived in the intent or the saved state. In create mode the user enters a
 * name and picks members. The right arrow then runs createGroup off the UI thread, which
 * configures a persistent members-only room, invites each member and stores the room locally
 * before opening GroupChatActivity. In info mode MemberLoadTask reads the room's affiliations into
 * the members and admins collections that the MemberListAdapter displays. Only admins get the
 * rename and add-member controls. Three local broadcast receivers, registered in onCreate and
 * unregistered in onDestroy, reload the list, refresh names or close the screen when the room
 * changes elsewhere.
 */
package com.elnetec.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.api.error.ApiException;
import com.elnetec.api.request.ContactSyncParams;
import com.elnetec.session.SessionManager;
import com.elnetec.db.dao.RoomDao;
import com.elnetec.model.ChatMessage;
import com.elnetec.model.ChatRoom;
import com.elnetec.model.Contact;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.RosterLoadTask;
import com.elnetec.widget.adapter.MemberListAdapter;
import com.elnetec.widget.dialogs.PremiumDialog;
import com.elnetec.xmpp.XmppClient;
import com.elnetec.utils.JidUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupChatActivity extends BaseActivity {
    private EditText groupNameEdit;
    private RecyclerView memberListView;
    private MemberListAdapter memberAdapter;
    private View premiumLayout;
    private View premiumMemberView;

    /**
     * Usernames without the domain part, in display order. Its contents are replaced in place
     * rather than the field reassigned, so it stays the same list object that was handed to the
     * adapter.
     */
    private ArrayList<String> members;
    /**
     * Owners and admins of the room. Being a set, it holds no duplicates, and it keeps insertion
     * order. Membership of currentUserId decides whether the admin-only controls are shown.
     */
    private Set<String> admins;

    /**
     * Null selects create mode, non-null selects info mode for that room. onRoomUpdate and
     * leaveGroup may replace or mutate it.
     */
    private ChatRoom chatRoom;

    /**
     * Set only after a successful rename, so that onBackPressed hands the updated room back with
     * RESULT_OK.
     */
    private boolean nameChanged;

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra("type", 0);
            if (intent.hasExtra("room")){
                String roomId = intent.getStringExtra("room");
                // Broadcasts for any other room, or arriving while in create mode, are ignored.
                if (chatRoom != null && chatRoom.getId().equalsIgnoreCase(roomId)) {

                    ChatMessage message = (ChatMessage) intent.getSerializableExtra("message");
                    if (message != null){
                        // 6: a member left the group, 5: a member was removed
                        if (message.getType() == 6){
                            // For a leave event the sender is the member who left. If that is this
                            // user the screen closes, otherwise the member list is reloaded from
                            // the server.
                            if (message.getSender().equals(currentUserId)){
                                CreateGroupChatActivity.this.finish();
                            } else {
                                new MemberLoadTask().execute();
                            }
                        } else if (message.getType() == 5){
                            try {
                                // A removal body has the JSON shape removeMember builds, with
                                // username_xmpp naming the removed user rather than the sender.
                                JSONObject object = new JSONObject(message.getBody());
                                if (object.getString("username_xmpp").equals(currentUserId)){
                                    CreateGroupChatActivity.this.finish();
                                } else {
                                    new MemberLoadTask().execute();
                                }
                            } catch (JSONException e) {
                                // A malformed body is only logged, and the list is not reloaded.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    private BroadcastReceiver rosterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws the rows so that newly synced contact names and details appear.
            memberAdapter.refresh();
        }
    };

    private BroadcastReceiver roomUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("room")) {
                ChatRoom c = (ChatRoom) intent.getSerializableExtra("room");
                // Only updates for the room shown here are applied; the broadcast copy replaces
                // chatRoom wholesale.
                if (chatRoom != null && c.getId().equals(chatRoom.getId())) {
                    chatRoom = c;
                    groupNameEdit.setText(chatRoom.getName());

                    // State 1 is the value leaveGroup sets, so a room marked as left elsewhere
                    // also closes this screen.
                    if (c.getState() == 1){
                        CreateGroupChatActivity.this.finish();
                    }
                }
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_create_group;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Saved state wins over the intent, so a recreated screen keeps the room (and mode) it
        // had.
        if (savedInstanceState != null) {
            chatRoom = (ChatRoom) savedInstanceState.getSerializable("room");
        } else {
            chatRoom = (ChatRoom) getIntent().getSerializableExtra("room");
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(this.messageReceiver, new IntentFilter("com.elnetec.ACTION_RECEIVED_MESSAGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rosterReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_UPDATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(roomUpdateReceiver, new IntentFilter("com.elnetec.UPDATED"));

        // Must run after chatRoom is resolved, because initViews picks the mode from it.
        initViews();

    }

    @Override
    protected void onDestroy() {

        // Each receiver registered in onCreate is unregistered here, so none outlives the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(roomUpdateReceiver);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onShowPremiumDialog(View view) {
        showPremiumDialog(new PremiumDialog() {}, null);
    }

    public void initViews() {

        // Sets the toolbar, binds views, seeds the shared collections, builds the adapter and
        // wires its callbacks, in that order.
        setToolbarTitle(chatRoom == null ? R.string.txt_create_group : R.string.txt_group_info);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // RESULT_CANCELED is set first, but in info mode after a rename onBackPressed
                // overrides it with RESULT_OK and the room.
                setResult(RESULT_CANCELED);
                onBackPressed();

            }
        });

        if (chatRoom == null) {

            // The create button exists only in create mode; info mode has no right button.
            setRightButton(R.mipmap.ic_next_arrow_green, new View.OnClickListener() {

                @Override
                public void onClick(final View view) {

                    // A name of only spaces trims to "" and is rejected. A member count of 1 means
                    // only the seeded current user is in the list.
                    if (groupNameEdit.getText().toString().trim().length() == 0) {
                        showMessage(R.string.msg_group_name_required);
                    } else if (memberAdapter.getMembers().size() == 1) {
                        showMessage(R.string.msg_group_members_required);

                    } else {

                        // createGroup blocks on network round trips, so it runs on a worker
                        // thread. It returns null on any failure, which selects the error branch
                        // below.
                        new AsyncTask<Void, Void, ChatRoom>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                showProgress(true);
                            }

                            @Override
                            protected ChatRoom doInBackground(Void... params) {
                                return createGroup();
                            }

                            @Override
                            protected void onPostExecute(ChatRoom chatRoom) {
                                super.onPostExecute(chatRoom);
                                showProgress(false);

                                if (chatRoom != null){
                                    // The opened-chat counter is bumped and broadcast before
                                    // GroupChatActivity starts. This screen then finishes, so Back
                                    // does not return to the create form.
                                    SessionManager.getInstance(CreateGroupChatActivity.this).setOpenedCount(SessionManager.getInstance(CreateGroupChatActivity.this).getOpenedCount() + 1);

                                    LocalBroadcastManager.getInstance(CreateGroupChatActivity.this).sendBroadcast(new Intent("com.elnetec.ACTION_OPENED_CHAT"));

                                    Intent intent = new Intent(CreateGroupChatActivity.this, GroupChatActivity.class);
                                    intent.putExtra("room", chatRoom);
                                    startActivity(intent);
                                    CreateGroupChatActivity.this.finish();
                                } else {
                                    showMessage(R.string.msg_create_group_error);
                                }
                            }
                        }.execute();
                    }
                }
            });
        }

        this.groupNameEdit = findViewById(R.id.edt_groupname);
        this.memberListView = findViewById(R.id.list_members);
        this.premiumLayout = findViewById(R.id.layout_premium);
        this.premiumMemberView = findViewById(R.id.tv_premium_member);

        // Created before the adapter below so that it is built over these collections. In create
        // mode both are seeded with the current user, making them the first member and an admin.
        this.members = new ArrayList<>();
        this.admins = new LinkedHashSet<>();

        this.premiumLayout.setVisibility(View.GONE);
        this.premiumMemberView.setVisibility(View.GONE);

        if (chatRoom != null) {
            groupNameEdit.setText(chatRoom.getName());
            // The name cannot be typed into in info mode. It stays clickable so that the admin
            // listener set in MemberLoadTask.onPostExecute can open the rename dialog.
            groupNameEdit.setFocusable(false);
            groupNameEdit.setFocusableInTouchMode(false);
            groupNameEdit.setClickable(true);

            this.premiumLayout.setVisibility(View.GONE);
            this.premiumMemberView.setVisibility(View.GONE);

            // execute runs onPreExecute immediately while admins is still empty, so the add-member
            // row is hidden until the load shows this user is an admin. onPostExecute is posted to
            // the UI thread and so runs after memberAdapter is assigned below.
            new MemberLoadTask().execute();

            findViewById(R.id.layout_leave_group).setVisibility(View.VISIBLE);
        } else {
            this.members.add(this.currentUserId);
            this.admins.add(this.currentUserId);

        }

        // In info mode members is still empty here, so the request carries an empty list.
        // MemberLoadTask calls this again once members is filled.
        fetchUserProfiles();

        RecyclerView.LayoutManager llm = new LinearLayoutManager(this);
        llm.setAutoMeasureEnabled(true);

        memberListView.setLayoutManager(llm);
        memberAdapter = new MemberListAdapter(members, admins);
        memberListView.setAdapter(memberAdapter);
        memberAdapter.setMemberActionListener(new MemberListAdapter.MemberActionListener() {
            @Override
            public void onRemoveMember(int position, final String username) {
                // In info mode removal first goes through a confirmation and the server, and the
                // row and count change only if removeMember returns true. In create mode the row
                // is just dropped locally.
                if (chatRoom != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateGroupChatActivity.this);
                    builder.setMessage("Are you sure you want to remove this user?");

                    builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (removeMember(username)) {
                                memberAdapter.removeItem(username);
                                updateMemberCount();
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.txt_cancel, null);
                    builder.create().show();

                } else {
                    memberAdapter.removeItem(username);
                }
            }

            @Override
            public void onMemberClick(String username) {
                // Profiles open only in info mode, never for the current user, and only for users
                // already in the account cache.
                if (chatRoom != null && !username.equals(currentUserId)) {
                    Contact user = ElneTecApplication.accountCache.get(username);
                    if (user != null) {
                        Intent intent = new Intent(CreateGroupChatActivity.this, UserInforActivity.class);
                        intent.putExtra("user", user);
                        startActivity(intent);
                    }
                }
            }
        });

        updateMemberCount();
    }

    public void onAddMember(View view) {
        // A group holds at most 10 members, counting the current user. The picker receives the
        // current list and the room, and its result is matched by request code 1000 below.
        if (this.members.size() == 10) {
            showMessage(R.string.msg_group_full2);
        } else {
            Intent intent = new Intent(this, AddMemberToGroupActivity.class);
            intent.putExtra("users", members);
            intent.putExtra("room", chatRoom);

            startActivityForResult(intent, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker's list replaces members rather than merging. For example, 3 current members
        // and a returned list of 5 usernames leave exactly those 5.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            List<String> users = (List<String>) data.getSerializableExtra("users");
            members.clear();
            for (String s : users) {
                members.add(s);
            }
            memberAdapter.refresh();
            updateMemberCount();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the room under the same "room" key onCreate reads back, so the mode survives
        // recreation.
        outState.putSerializable("room", chatRoom);
        super.onSaveInstanceState(outState);
    }

    public void onClickLeaveGroup(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_leave_group);
        builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                leaveGroup();
            }
        });
        builder.setNegativeButton(R.string.txt_cancel, null);
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // After a rename the caller receives the updated room with RESULT_OK; otherwise the
        // default back behavior applies.
        if (chatRoom != null && nameChanged) {
            Intent intent = new Intent();
            intent.putExtra("room", chatRoom);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs on a worker thread. It creates and joins a new room, submits its configuration, invites
     * the chosen members and saves a local record. A join failure is only logged, and any later
     * exception makes it return null.
     */
    private ChatRoom createGroup() {

        try {
            String roomId = XmppClient.createRoomId(this);
            MultiUserChat multiUserChat = XmppClient.getInstance(this).getMultiUserChat(roomId);
            if (!multiUserChat.isJoined()){
                try {
                    XmppClient.getInstance(this).joinRoom(multiUserChat);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            Form form = multiUserChat.getConfigurationForm();

            Form answerForm = form.createAnswerForm();
            // Every field with a variable is first given the server default so the submitted form
            // is complete. Only the options below are overridden. Hidden fields (FORM_TYPE) keep the
            // values createAnswerForm copied: Smack's setDefaultAnswer would clear them.
            for (FormField field : form.getFields()) {
                if (field.getVariable() != null && field.getType() != FormField.Type.hidden) {
                    answerForm.setDefaultAnswer(field.getVariable());
                }
            }

            // The room is made public, named, persistent and members-only. Because it is
            // members-only, each invitee below is also granted membership.
            answerForm.setAnswer("muc#roomconfig_publicroom", true);
            answerForm.setAnswer("muc#roomconfig_roomname", groupNameEdit.getText().toString().trim());
            // JIDs are formed by appending the fixed server domain to the username. invites and
            // revocations in this class use the same suffix.
            List<String> roomOwners = new ArrayList<>();
            roomOwners.add(currentUserId + "@messenger.example");
            // Owners and invites are answered only where the server's form has them (prosody's has
            // neither: the creator is the owner, and owners may invite into a members-only room).
            if (form.getField("muc#roomconfig_roomowners") != null) {
                answerForm.setAnswer("muc#roomconfig_roomowners", roomOwners);
            }
            answerForm.setAnswer("muc#roomconfig_persistentroom", true);
            if (form.getField("muc#roomconfig_allowinvites") != null) {
                answerForm.setAnswer("muc#roomconfig_allowinvites", true);
            }
            answerForm.setAnswer("muc#roomconfig_membersonly", true);
            multiUserChat.sendConfigurationForm(answerForm);

            // Iterates the adapter's items, not the members field, and skips the current user.
            // Each other user is invited and then granted membership.
            for (int i = 0; i < memberAdapter.getItemCount(); i++) {
                if (!currentUserId.equals(memberAdapter.getItem(i))){
                    String jid = memberAdapter.getItem(i) + "@messenger.example";
                    multiUserChat.invite(jid, "Join");
                    multiUserChat.grantMembership(jid);
                }
            }

            // The trimmed name serves as both name and display name, and both timestamps take the
            // current time.
            ChatRoom room = new ChatRoom();
            room.setId(roomId);
            room.setName(groupNameEdit.getText().toString().trim());
            room.setDisplayName(groupNameEdit.getText().toString().trim());
            room.setCreatedAt(new Date().getTime());
            room.setUpdatedAt(new Date().getTime());

            RoomDao.getInstance(this).insert(room, 0);

            ElneTecApplication.seenIds.add(roomId);

            return room;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Announces the departure to the room as a type 6 groupchat message whose JSON body names the
     * current user. It then records the room locally, marks it state 1 and returns it to the
     * caller with RESULT_OK. Any exception is swallowed, and the screen then stays open.
     */
    private void leaveGroup() {
        try {
            String roomId = chatRoom.getId();
            MultiUserChat multiUserChat = XmppClient.getInstance(this).getMultiUserChat(roomId);
            if (!multiUserChat.isJoined()){
                try {
                    XmppClient.getInstance(this).joinRoom(multiUserChat);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            Message message = new Message();
            // The stanza id joins the username and the current time in milliseconds, for example
            // "bob_12345".
            message.setStanzaId(this.currentUserId + "_" + new Date().getTime());
            message.setFrom(this.currentUserId + "@messenger.example");
            message.setTo(chatRoom.getRoomJid().toString());
            message.setType(Message.Type.groupchat);
            Contact contact = ElneTecApplication.accountCache.get(this.currentUserId);

            JSONObject object = new JSONObject();
            object.put("username_xmpp", this.currentUserId);
            object.put("firstname", contact.getFirstName());
            object.put("lastname", contact.getLastName());

            message.setBody(object.toString());
            // The message-type element carries the numeric event code as text; 6 is what
            // messageReceiver handles as a member leaving.
            message.addExtension(StandardExtensionElement.builder("message-type", "urn:xmpp:translate").setText(String.valueOf(6)).build());

            multiUserChat.sendMessage(message);

            RoomDao.getInstance(this).insertMessage(chatRoom.getId(), chatRoom.getName(), 1, chatRoom.getOwner());
            // State 1 marks the room as left, the same value roomUpdateReceiver closes on.
            chatRoom.setState(1);

            Intent intent = new Intent();
            intent.putExtra("room", chatRoom);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e){
        }
    }

    /**
     * Announces the removal as a type 5 groupchat message naming the removed user, then revokes
     * that user's membership. It returns true only if both steps complete. If the revoke throws,
     * the announcement has already been sent, yet false is returned and the list is left
     * unchanged.
     */
    private boolean removeMember(String username) {
        try {
            String roomId = chatRoom.getId();
            MultiUserChat multiUserChat = XmppClient.getInstance(this).getMultiUserChat(roomId);
            if (!multiUserChat.isJoined()){
                try {
                    XmppClient.getInstance(this).joinRoom(multiUserChat);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            Message message = new Message();
            message.setStanzaId(this.currentUserId + "_" + new Date().getTime());
            message.setFrom(this.currentUserId + "@messenger.example");
            message.setTo(chatRoom.getRoomJid().toString());
            message.setType(Message.Type.groupchat);
            // The removed user's names come from the account cache.
            Contact contact = ElneTecApplication.accountCache.get(username);

            JSONObject object = new JSONObject();
            object.put("username_xmpp", username);
            object.put("firstname", contact.getFirstName());
            object.put("lastname", contact.getLastName());

            message.setBody(object.toString());
            message.addExtension(StandardExtensionElement.builder("message-type", "urn:xmpp:translate").setText(String.valueOf(5)).build());

            multiUserChat.sendMessage(message);

            multiUserChat.revokeMembership(username + "@messenger.example");

            return true;
        } catch (Exception e){
            showError(e);
        }

        return false;
    }

    /**
     * Replaces "{0}" in the member string with the adapter's item count; for example, 4 members
     * turn "{0}" into "4".
     */
    private void updateMemberCount() {
        ((TextView) findViewById(R.id.tv_member)).setText(getString(R.string.txt_member).replace("{0}", memberAdapter.getItemCount() + ""));
    }

    /**
     * Prefills the dialog with the current name and ignores input that is empty after trimming.
     * The rename runs on a worker thread, and any failure is shown as a generic network error,
     * discarding the original exception.
     */
    private void showRenameDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_input_group_name, null);

        final EditText edtGroupName = view.findViewById(R.id.edt_groupname);
        edtGroupName.setText(chatRoom.getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(R.string.txt_change_group_name);

        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                final String name = edtGroupName.getText().toString().trim();
                if (!name.isEmpty()) {
                    new AsyncTask<String, Void, Exception>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            showProgress(true);
                        }

                        @Override
                        protected Exception doInBackground(String... params) {

                            try {
                                renameGroup(params[0]);

                                return null;
                            } catch (Exception e) {
                                return e;
                            }
                        }

                        @Override
                        protected void onPostExecute(Exception error) {
                            super.onPostExecute(error);

                            showProgress(false);
                            if (error == null) {
                                // renameGroup has already stored the new name in chatRoom, so the
                                // field is refreshed from it.
                                nameChanged = true;
                                groupNameEdit.setText(chatRoom.getName());
                                showMessage(R.string.msg_rename_success);
                            } else {
                                showError(new ApiException(-1, getString(R.string.msg_network_error)));
                            }
                        }
                    }.execute(name);
                }
            }
        });
        builder.setNegativeButton(R.string.txt_cancel, null);
        builder.show();
    }

    /**
     * Submits a configuration form that changes only the room name. It then saves the name locally
     * and posts a groupchat message with an update/name element so other clients learn the new
     * name. A SmackException while joining is only logged; other exceptions reach the caller.
     */
    private void renameGroup(String name) throws Exception {
        try {
            MultiUserChat multiUserChat = XmppClient.getInstance(this).getMultiUserChat(chatRoom.getId());
            if (!multiUserChat.isJoined()){
                try {
                    XmppClient.getInstance(this).joinRoom(multiUserChat);
                } catch (SmackException e){
                    e.printStackTrace();
                }
            }

            Form form = multiUserChat.getConfigurationForm();

            Form answerForm = form.createAnswerForm();
            // As in createGroup, every non-hidden field is first reset to its default, and only
            // the room name is overridden.
            for (FormField field : form.getFields()) {
                if (field.getVariable() != null && field.getType() != FormField.Type.hidden) {
                    answerForm.setDefaultAnswer(field.getVariable());
                }
            }
            answerForm.setAnswer("muc#roomconfig_roomname", name);
            multiUserChat.sendConfigurationForm(answerForm);

            // The local name changes only after the server accepted the form, so a rejected form
            // leaves chatRoom and the database untouched.
            chatRoom.setName(name);
            RoomDao.getInstance(this).insert(chatRoom, 0);

            Message message = new Message();
            message.setStanzaId(this.currentUserId + "_" + new Date().getTime());
            message.setFrom(this.currentUserId + "@messenger.example");
            message.setTo(chatRoom.getRoomJid().toString());
            message.setType(Message.Type.groupchat);

            message.addExtension(StandardExtensionElement.builder("update", "urn:xmpp:group")
                            .addElement(StandardExtensionElement.builder("name", "urn:xmpp:group").setText(chatRoom.getName()).build())
                            .build()
            );

            multiUserChat.sendMessage(message);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void fetchUserProfiles() {
        List<String> list = new ArrayList<>();
        for (String username : this.members) {
            if (!ElneTecApplication.accountCache.containsKey(username)) {
                list.add(username);
            }
        }

        new RosterLoadTask(this, new TaskCallback<List<Contact>>() {
            @Override
            public void onTaskStarted(ApiTask task) {

            }

            @Override
            public void onTaskFailed(ApiTask task, Exception e) {

            }

            @Override
            public void onTaskCompleted(ApiTask task, List<Contact> contacts) {
                for (Contact c : contacts) {
                    ElneTecApplication.accountCache.put(JidUtils.getUsername(c.getJid()), c);
                }

                memberAdapter.refresh();
            }
        }).execute(new ContactSyncParams(SessionManager.getInstance(this).getToken(), list));
    }

    /**
     * Reads the server's owner, admin and member affiliations off the UI thread, then replaces the
     * contents of the shared collections with them on the UI thread, so a departed member drops out.
     */
    private class MemberLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written only in doInBackground and read only afterwards in onPostExecute, so the
         * collections the adapter uses are never touched from the worker thread.
         */
        private final ArrayList<String> loadedMembers = new ArrayList<>();
        private final Set<String> loadedAdmins = new LinkedHashSet<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This check uses the admins from before the load; onPostExecute sets the final
            // visibility.
            if (!admins.contains(currentUserId)) {
                findViewById(R.id.layout_add_members).setVisibility(View.GONE);
            }
            premiumLayout.setVisibility(View.GONE);
            premiumMemberView.setVisibility(View.GONE);

            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            MultiUserChat multiUserChat = XmppClient.getInstance(CreateGroupChatActivity.this).getMultiUserChat(chatRoom.getId());
            boolean success = false;

            try {
                // Owners go into both collections, admins only into loadedAdmins, and plain
                // members only into loadedMembers. For example, owner alice with members bob and
                // carol gives members [alice, bob, carol] and admins {alice}.
                for (Affiliate ownerEntry : multiUserChat.getOwners()) {
                    String username = JidUtils.getUsername(ownerEntry.getJid().toString());
                    if (!loadedAdmins.contains(username)) {
                        loadedAdmins.add(username);
                    }
                    if (!loadedMembers.contains(username)) {
                        loadedMembers.add(username);
                    }
                }

                for (Affiliate ownerEntry : multiUserChat.getAdmins()) {
                    String username = JidUtils.getUsername(ownerEntry.getJid().toString());
                    // The set ignores duplicates, so an owner also listed as admin is stored once
                    // without a contains check.
                    loadedAdmins.add(username);
                }

                for (Affiliate memberEntry : multiUserChat.getMembers()) {
                    String username = JidUtils.getUsername(memberEntry.getJid().toString());
                    if (!loadedMembers.contains(username)) {
                        loadedMembers.add(username);
                    }
                }

                // Reached only if all three queries succeed. On failure the shared collections
                // stay as they were.
                success = true;
            } catch (Exception e) {
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            showProgress(false);

            if (result) {
                members.clear();
                members.addAll(loadedMembers);
                admins.clear();
                admins.addAll(loadedAdmins);
                memberAdapter.setData(members, admins);

                // Admins see the add-member and edit controls and can click the name row or field
                // to rename. Non-admins have both controls hidden.
                if (!admins.contains(currentUserId)) {
                    findViewById(R.id.layout_add_members).setVisibility(View.GONE);
                    findViewById(R.id.ic_edit).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_add_members).setVisibility(View.VISIBLE);
                    findViewById(R.id.ic_edit).setVisibility(View.VISIBLE);

                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRenameDialog();
                        }
                    };

                    findViewById(R.id.layout_group_name).setOnClickListener(listener);
                    groupNameEdit.setOnClickListener(listener);
                }

                updateMemberCount();

                // Profiles are fetched again now that members holds the loaded usernames.
                fetchUserProfiles();
            } else {
                showMessage(R.string.msg_network_error);
            }
        }
    }
}
