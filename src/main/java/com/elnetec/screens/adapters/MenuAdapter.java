/*
 * Backs the drawer's list of menu entries. getView fills each recycled or newly inflated row from
 * the matching MenuItem2, shows the badge only for a positive count, and marks the row selected
 * when its item is the one last passed to setSelectedItem. Selection is compared by identity, so
 * the caller must pass the same object that the list holds. A tap on a row reports the item, its
 * position and true to the MenuListener.
 */
package com.elnetec.screens.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.model.MenuItem2;

import java.util.List;

/**
 * Rows of the drawer menu: icon, title and unread badge; the selected entry is highlighted. A tap
 * on a row tells the listener.
 */
public class MenuAdapter extends BaseAdapter {

    public interface MenuListener {
        void onMenuItemSelected(MenuItem2 item, int index, boolean isMenu);
    }

    private final Context context;
    private final List<MenuItem2> items;
    private final MenuListener listener;
    /**
     * Compared with == in getView, so an equal but distinct MenuItem2 highlights nothing; null
     * selects no row.
     */
    private MenuItem2 selectedItem;

    public MenuAdapter(Context context, List<MenuItem2> items, MenuListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public void setSelectedItem(MenuItem2 item) {
        selectedItem = item;
        // Redraws every row so the old highlight clears and the new one shows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuItem2 getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one; inflating against parent without
        // attaching gives the row the parent's layout params.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false);
        final MenuItem2 item = items.get(position);
        ((ImageView) view.findViewById(R.id.img_menu_icon)).setImageResource(item.getIconRes());
        ((TextView) view.findViewById(R.id.tv_menu_title)).setText(item.getTitleRes());
        TextView badge = view.findViewById(R.id.tv_menu_badge);
        // A count of zero or below hides the badge as GONE, so it takes no room in the row; a
        // count of 3 shows "3".
        if (item.getBadgeCount() > 0) {
            badge.setVisibility(View.VISIBLE);
            badge.setText(String.valueOf(item.getBadgeCount()));
        } else {
            badge.setVisibility(View.GONE);
        }
        view.setSelected(item == selectedItem);
        // The listener is set again on every bind, so a recycled row reports its current item and
        // position rather than the ones it was first built for.
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMenuItemSelected(item, position, true);
            }
        });
        return view;
    }
}
