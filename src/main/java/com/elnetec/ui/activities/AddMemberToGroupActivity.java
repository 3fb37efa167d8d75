/*
 * Picks friends to add to a group, either while a new group is being set up (no room passed) or
 * for an existing ChatRoom. refreshContacts builds the list from the application's friend ids,
 * leaving out blocked ids and users already chosen. Ids with no cached or no loaded contact are
 * fetched by a RosterLoadTask, which fills the cache and then rebuilds the list. The adapter
 * accepts up to 10 picks minus the names already chosen, and the toolbar shows the running count.
 * Confirming returns the chosen user names to the caller; for an existing room it first grants
 * membership and sends XMPP invites.
 */
package com.elnetec.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.api.request.ContactSyncParams;
import com.elnetec.xmpp.XmppClient;
import com.elnetec.model.ChatRoom;
import com.elnetec.model.Contact;
import com.elnetec.session.SessionManager;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.ContactSearchTask;
import com.elnetec.task.RosterLoadTask;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.JidUtils;
import com.elnetec.view.adapter.ContactAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class AddMemberToGroupActivity extends BaseActivity implements TaskCallback, ContactAdapter.FriendSelectListener {
    private EditText searchInput;
    private View deleteButton;
    private ListView contactsList;
    private View progressBar;
    private TextView emptyView;
    /**
     * Usernames already in the group or chosen earlier. They are hidden from the list, lower the
     * selection limit, and are returned together with the new picks. Non-null once onCreate has
     * run.
     */
    private ArrayList<String> selectedUsers;
    /**
     * Null while members are chosen for a group that is not yet created; otherwise the room being
     * extended. Which of the two applies decides what the confirm button does.
     */
    private ChatRoom chatRoom;
    /**
     * Replaced rather than updated on each refreshContacts, with the selection carried over from
     * the old instance.
     */
    private ContactAdapter adapter;
    /**
     * Kept so that only one roster load runs at a time.
     */
    private RosterLoadTask rosterLoadTask;
    private ContactSearchTask searchTask;

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_member_to_group;
    }

    /**
     * A roster change rebuilds the whole list, so added or removed friends show up while the
     * current selection is kept.
     */
    private BroadcastReceiver rosterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                refreshContacts();
            }
        }
    };

    /**
     * A roster update only redraws the existing rows; the list is not rebuilt.
     */
    private BroadcastReceiver rosterUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved values replace the intent extras, so names already added to
        // selectedUsers survive a configuration change.
        if (savedInstanceState != null) {
            selectedUsers = (ArrayList<String>) savedInstanceState.getSerializable("users");
            chatRoom = (ChatRoom) savedInstanceState.getSerializable("room");
        } else {
            selectedUsers = (ArrayList<String>) getIntent().getSerializableExtra("users");
            chatRoom = (ChatRoom) getIntent().getSerializableExtra("room");
        }

        // Callers may leave out the users extra. An empty list keeps the contains and size calls
        // further on from hitting null.
        if (selectedUsers == null) {
            selectedUsers = new ArrayList<>();
        }
        // setupViews ends in refreshContacts, so the list is built before either receiver is
        // registered.
        setupViews();
        LocalBroadcastManager.getInstance(this).registerReceiver(rosterReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rosterUpdateReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_UPDATED"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterUpdateReceiver);
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("users", selectedUsers);
        outState.putSerializable("room", chatRoom);
        super.onSaveInstanceState(outState);
    }

    public void setupViews() {
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        setRightButton(R.mipmap.ic_next_arrow_green, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty pick is refused only when a new group is being created. For an existing
                // room, confirming with nothing ticked still goes through the invite path.
                if (adapter.getSelectedContacts().size() == 0 && chatRoom == null) {
                    showMessage(R.string.msg_group_members_required);
                } else {
                    if (chatRoom == null) {
                        Intent intent = new Intent();
                        // The picked usernames are appended to the names passed in, so the caller
                        // gets the full list. For example, 2 names passed in plus 3 picks returns
                        // 5.
                        for (Contact user : adapter.getSelectedContacts()) {
                            selectedUsers.add(JidUtils.getUsername(user.getJid()));
                        }
                        intent.putExtra("users", selectedUsers);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        inviteMembersToRoom(chatRoom);
                    }
                }
            }
        });

        searchInput = findViewById(R.id.edt_search);
        searchInput.setHint(getString(R.string.txt_search) + " ElneTec");
        deleteButton = findViewById(R.id.btn_delete);
        contactsList = findViewById(R.id.list_contacts);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.tv_no_data);
        emptyView.setText(getString(R.string.txt_no_friend1) + "\n" + getString(R.string.txt_no_friend2));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                deleteButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // Filtering is skipped while the full list is still empty.
                if (adapter.getAllContacts().size() > 0) {
                    filterContacts(searchInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        refreshContacts();
    }

    @Override
    public void onSelectionChanged(Contact user, List<Contact> selectedFriends, int selectCounter) {
        updateTitle();
    }

    private void updateTitle() {
        // The count reads 0 while no adapter exists yet.
        int count = adapter == null ? 0 : adapter.getSelectedContacts().size();
        int textSize = DisplayUtils.dpToPx(this, 8);
        // The second line shows picks against the remaining room. For example, with 3 names
        // already in selectedUsers and 2 picks, it reads "2/7". The font size is 8dp converted to
        // pixels.
        setTitleText(Html.fromHtml(getString(R.string.txt_add_group_member) + "<br/>" + "<font size=" + textSize + ">" + count + "/" + (10 - selectedUsers.size())));
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        if (task instanceof ContactSearchTask) {
            adapter.clear();
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception e) {
        if (task instanceof ContactSearchTask) {
            showError(e);
            progressBar.setVisibility(View.GONE);
            emptyView.setText(R.string.txt_search_friend_hint2);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        if (task instanceof ContactSearchTask) {
            adapter.addAll((List<Contact>) result);
            progressBar.setVisibility(View.GONE);
            if (adapter.getCount() == 0) {
                emptyView.setText(R.string.msg_no_result_found);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void filterContacts(String keyword) {
        // The keyword goes to the adapter's Filter, which applies it asynchronously to whichever
        // adapter is current.
        adapter.getFilter().filter(keyword);
    }

    @Override
    public void refreshContacts() {
        List<String> currentMembers = new ArrayList<>();
        // The selection is read from the old adapter before that adapter is replaced, so
        // rebuilding after a roster change keeps what the user had ticked.
        List<Contact> selectedFriends = adapter != null ? adapter.getSelectedContacts() : new ArrayList<>();
        if (chatRoom == null) {
            currentMembers.addAll(selectedUsers);
        }

        List<Contact> friends = new ArrayList<>();
        List<String> missingIds = new ArrayList<>();
        // Ids in blockedIds and ids already in selectedUsers are left out of the list.
        for (String id : ElneTecApplication.friendIds) {
            if (!ElneTecApplication.blockedIds.contains(id)
                    && !selectedUsers.contains(id)) {
                // Contacts come from the application-wide cache, keyed by username. An id with no
                // entry, or with an entry not yet loaded, is queued for fetching, but a cached
                // unloaded contact is still listed in the meantime.
                Contact c = ElneTecApplication.accountCache.get(id);
                if (c != null) {
                    if (!c.isLoaded()) {
                        missingIds.add(id);
                    }
                    friends.add(c);
                    for (int i = 0; i < currentMembers.size(); i++) {
                        if (currentMembers.get(i).equals(id) && !selectedFriends.contains(c)) {
                            selectedFriends.add(c);
                        }
                    }
                } else {
                    missingIds.add(id);
                }
            }
        }

        adapter = new ContactAdapter(this, friends, this, true);
        // The limit shrinks with each name already chosen; 3 existing names leave room for 7
        // picks.
        adapter.setMaxSelection(10 - selectedUsers.size());
        // Restores the carried-over selection on the new adapter before it is shown.
        adapter.setSelectedContacts(selectedFriends);
        contactsList.setAdapter(adapter);
        // in case of filtered with keywords
        filterContacts(searchInput.getText().toString());
        updateTitle();

        // A load starts only when none is running. Missing ids found while a load is in flight are
        // not fetched by this call.
        if (missingIds.size() > 0) {
            if (rosterLoadTask == null
                    || rosterLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                rosterLoadTask = new RosterLoadTask(this, new TaskCallback<List<Contact>>() {
                    @Override
                    public void onTaskStarted(ApiTask task) {
                    }

                    @Override
                    public void onTaskFailed(ApiTask task, Exception e) {

                    }

                    @Override
                    public void onTaskCompleted(ApiTask task, List<Contact> result) {
                        for (Contact contact : result) {
                            ElneTecApplication.accountCache.put(JidUtils.getUsername(contact.getJid()), contact);
                        }
                        refreshContacts();
                    }
                });
                rosterLoadTask.execute(new ContactSyncParams(SessionManager.getInstance(this).getToken(), missingIds));
            }
        }
        // The empty view reflects the unfiltered list as just built, because the asynchronous
        // filter narrows it only afterwards.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);

        }
    }

    /**
     * Each pick is granted membership before it is invited, and its user id is then added to
     * selectedUsers unless it is there already (from a tap that failed midway). Any exception keeps
     * the screen open and shows an error.
     */
    private void inviteMembersToRoom(ChatRoom chatRoom) {
        try {
            String roomId = chatRoom.getRoomJid();
            // The room is looked up by its JID on the shared XMPP client.
            MultiUserChat multiUserChat = XmppClient.getInstance(this).getMultiUserChat(roomId);
            // The grant and invite calls run one contact at a time on this thread. If one throws,
            // contacts handled earlier in the loop keep their membership and invite, but no result
            // is returned.
            for (Contact friend : adapter.getSelectedContacts()) {
                String jid = friend.getJid();
                multiUserChat.grantMembership(jid);
                multiUserChat.invite(jid, "Join");
                if (!selectedUsers.contains(JidUtils.getUsername(friend.getJid()))) {
                    selectedUsers.add(JidUtils.getUsername(friend.getJid()));
                }
            }
            // Only after every pick succeeds is the updated name list returned with RESULT_OK and
            // the screen closed.
            Intent intent = new Intent();
            intent.putExtra("users", selectedUsers);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            showMessage(R.string.msg_update_group_error);
        }
    }

}
