/*
 * Builds the list of one-to-one conversations from the local message store. reloadData walks all
 * stored messages, maps each one to the other party's id, keeps one row per party and names it
 * from the contact store. Ids without a stored contact are fetched through
 * ContactRows.loadMissing, whose completion calls reloadData again so those rows change from id to
 * name. The requested set, shared with that loader, lets each unknown id be fetched only once
 * unless the fetch fails. Reloads run on resume and on tab selection.
 */
package com.elnetec.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnetec.R;
import com.elnetec.db.dao.ChatDao;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.model.ChatMessage;
import com.elnetec.model.Contact;
import com.elnetec.session.SessionManager;
import com.elnetec.ui.activities.ChatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The one-to-one chats: every other party of the stored messages, the latest conversation first,
 * each row showing the name from the contact store (loaded from the backend when missing) and the
 * last message. A tap opens the chat.
 */
public class ChatFragment extends BaseTabFragment {

    private ListView listView;
    private TextView emptyView;
    private ArrayAdapter<Row> adapter;
    /**
     * Ids already asked of the backend while this fragment lives; the loader removes them again
     * when its fetch fails.
     */
    private final Set<String> requested = new HashSet<>();

    static final class Row {
        final String userId;
        final String title;
        final String lastMessage;

        Row(String userId, String title, String lastMessage) {
            this.userId = userId;
            this.title = title;
            this.lastMessage = lastMessage;
        }

        @Override
        public String toString() {
            // The plain list row shows this text: the name on the first line and the message on
            // the second.
            return title + "\n" + lastMessage;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = view.findViewById(R.id.list_items);
        emptyView = view.findViewById(R.id.tv_empty);
        emptyView.setText(R.string.msg_no_chats);
        listView.setEmptyView(emptyView);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            // Only the other party's id travels to ChatActivity, as the "user" extra.
            intent.putExtra("user", adapter.getItem(position).userId);
            startActivity(intent);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    @Override
    public void onTabSelected() {
        reloadData();
    }

    /** Reads the conversations again from the message store. */
    public void reloadData() {
        // Before onCreateView there is no adapter to fill, and once detached there is no context
        // to read the stores with.
        if (adapter == null || getContext() == null) {
            return;
        }
        String self = SessionManager.getInstance(getContext()).getUserId();
        Map<String, Row> rows = new LinkedHashMap<>();
        List<String> unknown = new ArrayList<>();
        for (ChatMessage message : ChatDao.getInstance(getContext()).getAllMessages()) {
            // The other party is the recipient when the user sent the message, otherwise the
            // sender; with self "a", both a→b and b→a give "b".
            String userId = TextUtils.equals(self, message.getSender()) ? message.getRecipient() : message.getSender();
            // Skips messages with no other party, messages to oneself and every later message of a
            // party already listed, so the first message met for each party is the one shown, and
            // the LinkedHashMap keeps rows in that first-met order.
            if (userId == null || userId.equals(self) || rows.containsKey(userId)) {
                continue;
            }
            Contact contact = ContactStore.getInstance(getContext()).findContact(userId);
            // requested.add returns false for ids already asked, so each unknown id is queued only
            // once.
            if (contact == null && requested.add(userId)) {
                unknown.add(userId);
            }
            String body = message.getBody() != null ? message.getBody() : "";
            // Until the profile arrives the row is titled with the raw id, and a null body shows
            // as empty text.
            rows.put(userId, new Row(userId, contact != null ? ContactRows.displayName(contact) : userId, body));
        }
        adapter.clear();
        adapter.addAll(rows.values());
        adapter.notifyDataSetChanged();
        if (!unknown.isEmpty()) {
            // Profiles the app does not hold yet (as on a new install): loaded once, then shown by name.
            ContactRows.loadMissing(getContext(), unknown, requested, this::reloadData);
        }
    }
}
