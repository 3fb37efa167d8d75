/*
 * Lets the user search for people to add as friends. A keyboard search starts a ContactSearchTask
 * with the session token and the trimmed keyword. This activity is the task's callback: it clears
 * the list when a search starts, appends the results when it completes, and shows a hint when it
 * fails. Tapping a result opens that person's profile in UserInforActivity. A local roster-changed
 * broadcast redraws the list, and onDestroy releases the receiver and any running task.
 */
package com.elnetec.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.api.request.FriendSearchRequest;
import com.elnetec.model.Contact;
import com.elnetec.session.SessionManager;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.ContactSearchTask;
import com.elnetec.view.adapter.FriendListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddFriendActivity extends BaseActivity implements TaskCallback {
    private EditText searchInput;
    private View deleteButton;
    private ListView contactsList;
    private View progressBar;
    private TextView emptyView;

    /**
     * Starts empty and is filled only by the search callbacks, so it holds the results of the
     * latest search.
     */
    private FriendListAdapter adapter;
    /**
     * At most one search runs at a time. A new search cancels an unfinished one first, and
     * onDestroy cancels it as well.
     */
    private ContactSearchTask searchTask;

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_friend;
    }

    /**
     * Redraws the current rows when the roster changes. The result list itself is not fetched
     * again.
     */
    private BroadcastReceiver rosterReceiver = new BroadcastReceiver() {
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
        setupViews();
        // Paired with the unregister in onDestroy; without that call the receiver would stay
        // registered after the activity is gone.
        LocalBroadcastManager.getInstance(this).registerReceiver(rosterReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_CHANGED"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterReceiver);
        // An unfinished search is cancelled so that its completion callback never reaches a
        // destroyed screen. Passing true also allows the worker thread to be interrupted.
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    public void setupViews() {
        setToolbarTitle(R.string.txt_add_dt_contacts);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the toolbar reports RESULT_CANCELED to a caller that started
                // this screen for a result.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        searchInput = findViewById(R.id.edt_search);
        deleteButton = findViewById(R.id.btn_delete);
        contactsList = findViewById(R.id.list_contacts);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.tv_no_data);

        adapter = new FriendListAdapter(this, new ArrayList<Contact>());
        contactsList.setAdapter(adapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while the field has text. Clearing through that
                // button fires this listener again, which hides it.
                deleteButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; typing alone sends nothing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Whitespace-only input counts as empty. For example, "  ann " searches for
                    // "ann", while "   " shows the enter-a-keyword message instead.
                    if (searchInput.getText().toString().trim().length() > 0) {
                        // A search that is still running is cancelled and dropped, so its late
                        // results cannot be appended to those of the new search.
                        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                            searchTask.cancel(true);
                            searchTask = null;
                        }
                        searchTask = new ContactSearchTask(AddFriendActivity.this, AddFriendActivity.this);
                        searchTask.execute(new FriendSearchRequest(SessionManager.getInstance(AddFriendActivity.this).getToken(), searchInput.getText().toString().trim()));
                    } else {
                        showMessage(R.string.msg_enter_key_word_add_friend);
                    }
                }
                // Returning false leaves the action unconsumed, so the system's default handling
                // for it still runs.
                return false;
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The tapped Contact is passed whole under the "user" extra for the profile screen
                // to read.
                Contact friend = adapter.getItem(position);
                Intent intent = new Intent(AddFriendActivity.this, UserInforActivity.class);
                intent.putExtra("user", friend);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        // Callbacks from other task types are ignored.
        if (task instanceof ContactSearchTask) {
            // Old results are cleared when a new search starts, because onTaskCompleted appends
            // rather than replaces.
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
            // On failure the list stays empty, and the search hint takes the place of results.
            emptyView.setText(R.string.txt_search_friend_hint2);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        if (task instanceof ContactSearchTask) {
            // The result is cast to a list of Contact without a check. An empty list leaves the
            // count at 0 and brings up the no-result message.
            adapter.addAll((List<Contact>) result);
            progressBar.setVisibility(View.GONE);
            if (adapter.getCount() == 0) {
                emptyView.setText(R.string.msg_no_result_found);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
