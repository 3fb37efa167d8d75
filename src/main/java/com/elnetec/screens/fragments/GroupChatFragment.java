/*
 * Lists the user's group chats from the local room store, reading them again on every resume and
 * tab selection. Each row shows the room's name, or its id when it has no name, and a tap opens
 * GroupChatActivity with the whole room as the "room" extra.
 */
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

import com.elnetec.R;
import com.elnetec.db.dao.RoomDao;
import com.elnetec.model.ChatRoom;
import com.elnetec.ui.activities.GroupChatActivity;

import java.util.List;

/**
 * The group chats the user belongs to, from the room store. A tap opens the group chat.
 */
public class GroupChatFragment extends BaseTabFragment {

    private TextView emptyView;
    private ArrayAdapter<ChatRoom> adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = view.findViewById(R.id.list_items);
        emptyView = view.findViewById(R.id.tv_empty);
        emptyView.setText(R.string.msg_no_group_chats);
        listView.setEmptyView(emptyView);
        // Overrides the row text so that ChatRoom's toString is not used.
        adapter = new ArrayAdapter<ChatRoom>(inflater.getContext(), android.R.layout.simple_list_item_1) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                ChatRoom room = getItem(position);
                // Rooms without a name are labelled by their id.
                row.setText(room.getName() != null ? room.getName() : room.getId());
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            Intent intent = new Intent(getActivity(), GroupChatActivity.class);
            // The room object itself travels in the intent, so ChatRoom has to be storable in an
            // Intent.
            intent.putExtra("room", adapter.getItem(position));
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

    /** Reads the rooms again from the room store. */
    public void reloadData() {
        // Skips the reload when the view is not built yet or the fragment has no context.
        if (adapter == null || getContext() == null) {
            return;
        }
        List<ChatRoom> rooms = RoomDao.getInstance(getContext()).getAllRooms();
        adapter.clear();
        // A null result from the store counts as no rooms, which leaves the empty message showing.
        if (rooms != null) {
            adapter.addAll(rooms);
        }
        adapter.notifyDataSetChanged();
    }
}
