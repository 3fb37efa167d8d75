/*
 * The list is built from the account cache first. Missing or incomplete contacts are fetched in
 * the background with RosterLoadTask, and the list is then rebuilt from the refreshed cache. Two
 * local broadcasts keep it current: a roster change may trigger a full reload, while a roster
 * update only redraws rows. Tapping a row opens the contact's profile, and the single swipe action
 * asks for confirmation before unblocking through XmppClient. Receivers are registered in onCreate
 * after the first load and removed in onDestroy.
 */
package com.elnetec.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.api.request.ContactSyncParams;
import com.elnetec.session.SessionManager;
import com.elnetec.d.SwipeMenuCreator;
import com.elnetec.model.Contact;
import com.elnetec.f.SwipeMenu;
import com.elnetec.f.SwipeMenuItem;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.RosterLoadTask;
import com.elnetec.i.a.ContactAdapter;
import com.elnetec.xmpp.XmppClient;
import com.elnetec.ui.view.SwipeMenuListView;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.JidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the contacts for the jids in ElneTecApplication.blockedIds. Swiping a row offers
 * unblocking.
 */
public class BlockedContactsActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener {
    private SwipeMenuListView listView;
    private ContactAdapter contactAdapter;
    private TextView emptyView;
    /**
     * Background fetch for contacts that are uncached or not fully loaded. A new one starts only
     * when none is running.
     */
    private RosterLoadTask loadTask;

    private BroadcastReceiver rosterChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (contactAdapter != null) {
                // Reloads only when the count differs from blockedIds. A same-size change is not
                // picked up here.
                if (contactAdapter.getCount() != ElneTecApplication.blockedIds.size()) {
                    loadData();
                }
            }
        }
    };

    /**
     * Redraws the rows without rebuilding the adapter or reading blockedIds again.
     */
    private BroadcastReceiver rosterUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (contactAdapter != null) {
                contactAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Each row gets a single menu item, so index 0 is the only action onMenuItemClick sees.
     */
    SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    BlockedContactsActivity.this);
            // set item background
            deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.colorBackgroundDark)));
            // set item width
            deleteItem.setWidth(DisplayUtils.dpToPx(BlockedContactsActivity.this, 60));
            // set a icon
            deleteItem.setIcon(R.mipmap.ic_remove);
            // add to menu
            menu.addMenuItem(deleteItem);
        }
    };

    public void initView() {
        setToolbarTitle(R.string.action_block_contacts);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        emptyView = findViewById(R.id.tv_no_data);

        listView = findViewById(R.id.list_contacts);
        listView.setMenuCreator(menuCreator);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_blocked_contacts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();

        // The first load runs before the receivers are registered.
        loadData();

        LocalBroadcastManager.getInstance(this).registerReceiver(rosterChangedReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rosterUpdatedReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_UPDATED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterUpdatedReceiver);
    }

    @Override
    public void loadData() {
        // Cached contacts are shown at once, even ones still marked not loaded; those jids are
        // also queued for fetching.
        List<Contact> data = new ArrayList<>();
        final List<String> pending = new ArrayList<>();

        // contacts missing from the cache or not fully loaded are fetched afterwards
        for (String jid : ElneTecApplication.blockedIds) {
            // Fetched contacts are cached under JidUtils.getUsername(jid), so blockedIds entries
            // must be in that same form to hit the cache.
            Contact contact = ElneTecApplication.accountCache.get(jid);
            if (contact != null) {
                if (!contact.isLoaded()) {
                    pending.add(jid);
                }

                data.add(contact);
            } else {
                pending.add(jid);
            }
        }

        // Sorted by "first last" with String.compareTo, so the order is case-sensitive: "Zed A"
        // comes before "adam B". A null name part sorts as the text "null".
        Collections.sort(data, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                String name1 = o1.getFirstName() + " " + o1.getLastName();
                String name2 = o2.getFirstName() + " " + o2.getLastName();
                return name1.compareTo(name2);
            }
        });

        // A fresh adapter is made on every call. Tapping a row opens UserInforActivity for that
        // contact.
        contactAdapter = new ContactAdapter(this, data, new ContactAdapter.FriendSelectListener() {
            @Override
            public void onFriendSelected(Contact contact, List<Contact> data, int pos) {
                Intent intent = new Intent(BlockedContactsActivity.this, UserInforActivity.class);
                intent.putExtra("user", contact);
                startActivity(intent);
            }
        });

        listView.setAdapter(contactAdapter);
        listView.setOnMenuItemClickListener(this);

        // The fetch runs only when something is pending and no earlier task is still going;
        // otherwise the list stays as cached.
        if (pending.size() > 0 && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
            loadTask = new RosterLoadTask(this, new TaskCallback<List<Contact>>() {
                @Override
                public void onTaskStarted(ApiTask task) {

                }

                // Failure is silent, and the cached rows stay shown.
                @Override
                public void onTaskFailed(ApiTask task, Exception exception) {

                }

                @Override
                public void onTaskCompleted(ApiTask task, List<Contact> contacts) {
                    // Results are cached by username, the same key the loop above looks up.
                    // loadData then runs again to rebuild the list from the cache.
                    for (Contact contact : contacts) {
                        ElneTecApplication.accountCache.put(JidUtils.getUsername(contact.getJid()), contact);
                    }

                    loadData();
                }
            });

            loadTask.execute(new ContactSyncParams(SessionManager.getInstance(this).getToken(), pending));
        }

        // The no-data text shows whenever none of blockedIds was in the cache, which can happen
        // while the fetch is still running.
        if (contactAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        final Contact contact = contactAdapter.getItem(position);
        switch (index) {
            case 0: {
                // The full jid is rebuilt from the username with a fixed server domain before
                // unblocking.
                String username = JidUtils.getUsername(contact.getJid());
                final String jid = username + "@messenger.example";

                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.msg_confirm_unblock);
                    // Unblocking runs only after Yes. Success or failure is reported by message,
                    // and the row is not removed here.
                    builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                XmppClient.getInstance(BlockedContactsActivity.this).unblock(jid);
                                showMessage(R.string.msg_unblock_user_success);
                            } catch (Exception e) {
                                e.printStackTrace();
                                showMessage(R.string.msg_unblock_user_failed);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.txt_no, null);
                    builder.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(R.string.msg_unblock_user_failed);
                }
            }
            break;
        }
        return false;
    }
}
