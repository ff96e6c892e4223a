package com.zaltatro.android.netmusic.discovery.adapter;

import android.view.View;
import android.widget.TextView;

import com.zaltatro.android.R;

/**
 * The four cells of a category grid row; each cell is its border, holding the text.
 */
public class DiscoveryItemsHolder {
    public View[] itemViews;

    public DiscoveryItemsHolder(View view) {
        itemViews = new View[] { view.findViewById(R.id.find_category_cell_1),
                view.findViewById(R.id.find_category_cell_2), view.findViewById(R.id.find_category_cell_3),
                view.findViewById(R.id.find_category_cell_4) };
        view.setTag(this);
    }

    /** Clears what a recycled row's cells kept: hidden cells, tags and click listeners. */
    public void reset() {
        for (View cell : itemViews) {
            cell.setVisibility(View.VISIBLE);
            TextView text = getTextView(cell);
            text.setTag(null);
            text.setOnClickListener(null);
            text.setClickable(false);
        }
    }

    public TextView getTextView(View cell) {
        return (TextView) cell.findViewById(R.id.find_category_text);
    }

    public View getBorderView(View cell) {
        return cell;
    }
}
