/*
 * Backs a grid with a Menu, read each time it is asked, so changes to the menu show on the next
 * refresh.
 */
package com.zaltatro.android.common.adapter;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatro.android.R;

/**
 * The cells of a quick menu grid: one per menu item, its icon above its title.
 */
public class QuickMenuAdapter extends BaseAdapter {

    private Context context;
    private Menu menu;

    public QuickMenuAdapter(Context context, Menu menu) {
        this.context = context;
        this.menu = menu;
    }

    @Override
    public int getCount() {
        return menu.size();
    }

    @Override
    public Object getItem(int position) {
        return menu.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The menu item's own id rather than its position, so a click handler can match it against
        // menu ids.
        return menu.getItem(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the old cell only when it is a TextView; otherwise quick_menu_item is inflated,
        // and its root must be a TextView for the cast.
        TextView cell = convertView instanceof TextView ? (TextView) convertView
                : (TextView) View.inflate(context, R.layout.quick_menu_item, null);
        cell.setText(menu.getItem(position).getTitle());
        // The icon goes in the top slot, placing it above the text.
        cell.setCompoundDrawablesWithIntrinsicBounds(null, menu.getItem(position).getIcon(), null, null);
        return cell;
    }
}
