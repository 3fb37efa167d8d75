package com.elnetec.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.db.dao.ChatDao;
import com.elnetec.model.ChatMessage;
import com.elnetec.model.Contact;
import com.elnetec.ui.activities.ChatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The one-to-one chats: every known contact with at least one stored message, the latest
 * conversation first, each row showing the name and the last message. A tap opens the chat.
 */
public class ChatFragment extends BaseTabFragment {

    private ListView listView;
    private TextView emptyView;
    private ArrayAdapter<Row> adapter;

    static final class Row {
        final String userId;
        final String title;
        final String lastMessage;
        final long timestamp;

        Row(String userId, String title, String lastMessage, long timestamp) {
            this.userId = userId;
            this.title = title;
            this.lastMessage = lastMessage;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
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
        if (adapter == null || getContext() == null) {
            return;
        }
        List<Row> rows = new ArrayList<>();
        ChatDao dao = ChatDao.getInstance(getContext());
        for (Contact contact : new ArrayList<>(ElneTecApplication.accountCache.values())) {
            String userId = contact.getUserId();
            if (userId == null) {
                continue;
            }
            List<ChatMessage> last = dao.getMessages(userId, 0, 0, 1);
            if (last == null || last.isEmpty()) {
                continue;
            }
            ChatMessage message = last.get(0);
            String body = message.getBody() != null ? String.valueOf(message.getBody()) : "";
            rows.add(new Row(userId, ContactRows.displayName(contact), body, message.getTimestamp()));
        }
        Collections.sort(rows, (a, b) -> Long.compare(b.timestamp, a.timestamp));
        adapter.clear();
        adapter.addAll(rows);
        adapter.notifyDataSetChanged();
    }
}
