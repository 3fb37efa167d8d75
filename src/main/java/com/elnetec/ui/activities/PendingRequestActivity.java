/*
 * Builds the request list from three application-wide collections each time loadData runs.
 * requestIds supplies the candidates, blockedIds filters them out, and accountCache supplies the
 * Contact objects. Ids with no cached contact, or with one not yet loaded, are fetched by a
 * RosterLoadTask, whose results are merged into accountCache before loadData runs again. Swipe
 * actions call XmppClient with a jid built from the contact's username. The roster-changed
 * broadcast rebuilds the list, while the roster-updated broadcast only redraws it. Both receivers
 * are registered in onCreate and removed in onDestroy.
 */
package com.elnetec.ui.activities;

import android.app.Activity;
import android.app.Dialog;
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

import com.elnetec.callback.TaskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists followed users whose ids are not in blockedIds, sorted by name. Swiping a row offers
 * accept, block or unblock, and remove request. Roster broadcasts reload the list or redraw it.
 */
public class PendingRequestActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener {

    /**
     * Replaced on every loadData call; it is null until the first call, which the broadcast
     * receivers check before touching it.
     */
    private ContactAdapter adapter;
    private SwipeMenuListView requestList;
    /**
     * Kept so that a new fetch is not started while an earlier one is pending or running.
     */
    private RosterLoadTask loadTask;
    private TextView emptyView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pending_request;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        loadData();

        // Registered after the first loadData, so adapter is normally set before any broadcast
        // arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(rosterChangedReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rosterUpdatedReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_UPDATED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterUpdatedReceiver);
    }

    public void initViews() {
        setToolbarTitle(R.string.txt_pending_request);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        emptyView = findViewById(R.id.tv_no_data);
        requestList = findViewById(R.id.list_contacts);
        // The creator gives every row the same three-item menu, and onMenuItemClick tells the
        // items apart by index.
        requestList.setMenuCreator(swipeMenuCreator);
    }

    private BroadcastReceiver rosterChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                // A roster change may add or remove request ids, so the whole list and adapter are
                // rebuilt.
                loadData();
            }
        }
    };

    private BroadcastReceiver rosterUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                // Only redraws the current rows; requestIds and blockedIds are not read again, so
                // the set of rows stays as built until the next full reload.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void loadData() {
        List<Contact> requests = new ArrayList<Contact>();
        List<String> missIds = new ArrayList<String>();

        // Example: requestIds {a, b, c} with b blocked, a cached and loaded, and c not cached
        // gives rows [a] and missIds [c]. A cached but unloaded contact is both shown and
        // refetched.
        for (String userId : ElneTecApplication.requestIds) {
            if (!ElneTecApplication.blockedIds.contains(userId)) {
                Contact contact = ElneTecApplication.accountCache.get(userId);
                if (contact != null) {
                    if (!contact.isLoaded()) {
                        missIds.add(userId);
                    }
                    requests.add(contact);
                } else {
                    missIds.add(userId);
                }
            }
        }

        Collections.sort(requests, new Comparator<Contact>() {
            @Override
            public int compare(Contact one, Contact other) {
                // Uses case-sensitive String order on "first last", so uppercase names sort before
                // lowercase ones, e.g. "Zoe Ray" before "adam Lee". A null name part is joined as
                // the text null.
                return (one.getFirstName() + " " + one.getLastName()).compareTo(other.getFirstName() + " " + other.getLastName());
            }
        });

        // Tapping a row opens the profile screen with the Contact passed as the "user" extra.
        adapter = new ContactAdapter(this, requests, new ContactAdapter.FriendSelectListener() {
            @Override
            public void onFriendSelected(Contact contact, List<Contact> groupContacts, int position) {
                Intent userInforIntent = new Intent(PendingRequestActivity.this, UserInforActivity.class);
                userInforIntent.putExtra("user", contact);
                startActivity(userInforIntent);
            }
        });

        requestList.setAdapter(adapter);
        requestList.setOnMenuItemClickListener(this);

        // Fetch the contacts that are not cached yet, then reload the list
        if (missIds.size() > 0) {
            // A pending or running task is left alone and its completion reloads the list, so the
            // ids gathered in this pass are not queued separately.
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                loadTask = new RosterLoadTask(this, new TaskCallback<List<Contact>>() {
                    @Override
                    public void onTaskStarted(ApiTask task) {

                    }

                    @Override
                    public void onTaskFailed(ApiTask task, Exception ex) {
                        ex.printStackTrace();
                    }

                    @Override
                    public void onTaskCompleted(ApiTask task, List<Contact> data) {
                        for (Contact contact : data) {
                            // Results are keyed by the username part of their jid, the same key
                            // loadData uses to look up requestIds. An existing entry is updated in
                            // place, so Contact objects already listed see the new data.
                            Contact cachedContact = ElneTecApplication.accountCache.get(JidUtils.getUsername(contact.getJid()));
                            if (cachedContact == null) {
                                ElneTecApplication.accountCache.put(JidUtils.getUsername(contact.getJid()), contact);
                            } else {
                                cachedContact.update(contact);
                            }
                        }
                        // Reloads so that fetched contacts appear in sorted position. A failure
                        // only logs, which leaves the list as it was.
                        loadData();
                    }
                });
                loadTask.execute(new ContactSyncParams(SessionManager.getInstance(this).getToken(), missIds));
            }
        }

        // Decided from what is cached now, so the empty text may show while a fetch runs and then
        // be hidden by the reload that follows.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            // The order in which items are added fixes the indexes used in onMenuItemClick: accept
            // is 0, block or unblock is 1, and remove is 2. Each item is 60 dp wide on the dark
            // background.
            SwipeMenuItem acceptItem = new SwipeMenuItem(PendingRequestActivity.this);
            acceptItem.setBackground(new ColorDrawable(getResources().getColor(R.color.colorBackgroundDark)));
            acceptItem.setWidth(DisplayUtils.dpToPx(PendingRequestActivity.this, 60));
            acceptItem.setIcon(R.mipmap.ic_done);
            menu.addMenuItem(acceptItem);

            SwipeMenuItem rejectItem = new SwipeMenuItem(PendingRequestActivity.this);
            rejectItem.setBackground(new ColorDrawable(getResources().getColor(R.color.colorBackgroundDark)));
            rejectItem.setWidth(DisplayUtils.dpToPx(PendingRequestActivity.this, 60));
            rejectItem.setIcon(R.mipmap.ic_cancel);
            menu.addMenuItem(rejectItem);

            SwipeMenuItem removeItem = new SwipeMenuItem(PendingRequestActivity.this);
            removeItem.setBackground(new ColorDrawable(getResources().getColor(R.color.colorBackgroundDark)));
            removeItem.setWidth(DisplayUtils.dpToPx(PendingRequestActivity.this, 60));
            removeItem.setIcon(R.mipmap.ic_remove);
            menu.addMenuItem(removeItem);
        }
    };

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        final Contact contact = adapter.getItem(position);
        // XmppClient calls take the username part of the stored jid joined to a fixed domain
        // suffix.
        final String jid = JidUtils.getUsername(contact.getJid()) + "@messenger.example";
        Dialog dialog = null;

        // index matches the menu items: 0 accept, 1 block or unblock, 2 remove request
        switch (index) {
            case 0:
                try {
                    // Accept runs at once, with no confirmation dialog.
                    XmppClient.getInstance(this).acceptRequest(jid);
                    showMessage(R.string.msg_accept_friend_request_sucess);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showMessage(R.string.msg_accept_friend_request_failed);
                }
                break;
            case 1:
                // Membership in blockedIds chooses between unblock and block after
                // confirmation.
                if (ElneTecApplication.blockedIds.contains(JidUtils.getUsername(contact.getJid()))) {
                    // loadData leaves out blocked ids, so unblock is offered only when the id was
                    // blocked after the list was built and a roster-updated redraw kept the row.
                    AlertDialog.Builder builder = new AlertDialog.Builder(PendingRequestActivity.this);
                    builder.setMessage(R.string.msg_confirm_unblock);
                    builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            try {
                                XmppClient.getInstance(PendingRequestActivity.this).unblock(jid);
                                showMessage(R.string.msg_unblock_user_success);
                            } catch (Exception e) {
                                e.printStackTrace();
                                showMessage(R.string.msg_unblock_user_failed);
                            }
                        }

                    });
                    builder.setNegativeButton(R.string.txt_no, null);
                    dialog = builder.create();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PendingRequestActivity.this);
                    builder.setMessage(R.string.msg_confirm_block);
                    builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            try {
                                XmppClient.getInstance(PendingRequestActivity.this).block(jid);
                                showMessage(R.string.msg_block_user_success);
                            } catch (Exception e) {
                                e.printStackTrace();
                                showMessage(R.string.msg_block_user_failed);
                            }
                        }

                    });
                    builder.setNegativeButton(R.string.txt_no, null);
                    dialog = builder.create();
                }
                break;
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(PendingRequestActivity.this);
                builder.setMessage(R.string.msg_confirm_remove_request);
                builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        try {
                            XmppClient.getInstance(PendingRequestActivity.this).removeFriendRequest(jid);
                            // Only a successful removal drops the row locally; accept, block and
                            // unblock leave the adapter unchanged.
                            adapter.remove(contact);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage(R.string.msg_remove_failed);
                        }
                    }

                });
                builder.setNegativeButton(R.string.txt_no, null);
                dialog = builder.create();
                break;
            default:
                break;
        }

        // Cases 1 and 2 build a dialog, while case 0 and any other index leave it null.
        if (dialog != null) {
            dialog.show();
        }

        return false;
    }

}
