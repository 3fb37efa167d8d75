/*
 * Lists friends to chat with. loadData merges the stored contacts with the application's account
 * cache by user id, drops the entries keyed by the current user ids, and sorts the rest by display
 * name. showMatches then copies the contacts whose name contains the typed text into the adapter,
 * and it runs again on every keystroke. Tapping a row returns the chosen contact's id.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.model.Contact;
import com.elnetec.utils.JidUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Picks the friend to start a chat with: the user's contacts, narrowed as the user types a name.
 * A tap returns RESULT_OK with "user", the friend's user id.
 */
public class SearchFriendActivity extends BaseActivity {

    /**
     * The full sorted list; the adapter holds only the subset that matches the search.
     */
    private final List<Contact> contacts = new ArrayList<>();
    private ArrayAdapter<Contact> adapter;
    private EditText searchInput;

    @Override
    public int getLayoutId() {
        return R.layout.activity_search_friend;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        loadData();
    }

    public void initViews() {
        setToolbarTitle(R.string.txt_search_friend);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        searchInput = findViewById(R.id.edt_search);
        ListView list = findViewById(R.id.list_contacts);
        TextView empty = findViewById(R.id.tv_empty);
        list.setEmptyView(empty);
        // Rows show nameOf instead of the contact's toString.
        adapter = new ArrayAdapter<Contact>(this, android.R.layout.simple_list_item_1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(nameOf(getItem(position)));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Contact contact = adapter.getItem(position);
            Intent data = new Intent();
            // The username from the jid is preferred; the user id is used only when the jid is
            // null.
            data.putExtra("user", contact.getJid() != null ? JidUtils.getUsername(contact.getJid()) : contact.getUserId());
            setResult(RESULT_OK, data);
            finish();
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showMatches(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void loadData() {
        // Keyed by the user id as a string. Among the stored contacts a later duplicate overwrites
        // an earlier one, while the cache loop below only adds ids that are not there yet, so
        // stored contacts win.
        Map<String, Contact> byId = new LinkedHashMap<>();
        List<Contact> stored = ContactStore.getInstance(this).getAll();
        if (stored != null) {
            for (Contact c : stored) {
                byId.put(String.valueOf(c.getUserId()), c);
            }
        }
        // Iterates a copy of the cache values, so changes to the cache during the loop cannot
        // disturb it.
        for (Contact c : new ArrayList<>(ElneTecApplication.accountCache.values())) {
            if (!byId.containsKey(String.valueOf(c.getUserId()))) {
                byId.put(String.valueOf(c.getUserId()), c);
            }
        }
        // Entries keyed by currentUserId and by the session's user id are removed before the list
        // is built.
        byId.remove(currentUserId);
        byId.remove(com.elnetec.session.SessionManager.getInstance(this).getUserId());
        contacts.clear();
        contacts.addAll(byId.values());
        // The default locale's Collator orders names by language rules rather than raw character
        // codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(contacts, (a, b) -> collator.compare(nameOf(a), nameOf(b)));
        // Reapplies whatever is already typed, so a reload keeps the current filter.
        showMatches(searchInput.getText().toString());
    }

    private void showMatches(String text) {
        // Case-insensitive substring match. For example, "  ann " becomes "ann" and matches
        // "Joanna Smith". Text that is empty after trimming shows every contact.
        String needle = text.trim().toLowerCase(Locale.getDefault());
        adapter.clear();
        for (Contact c : contacts) {
            if (needle.isEmpty() || nameOf(c).toLowerCase(Locale.getDefault()).contains(needle)) {
                adapter.add(c);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * For example, first "Ann" and last null gives "Ann". When both names are null the result is
     * empty, so the user id is shown instead.
     */
    private static String nameOf(Contact c) {
        String name = ((c.getFirstName() != null ? c.getFirstName() : "") + " "
                + (c.getLastName() != null ? c.getLastName() : "")).trim();
        return TextUtils.isEmpty(name) ? String.valueOf(c.getUserId()) : name;
    }
}
