package com.zaltatro.android.netmusic.discovery.adapter;

import com.zaltatro.android.mv.MvCategoryEntity.MvCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a category grid: a header (one category) or a row of cells.
 */
public class DiscoveryItem {
    public int type;
    public List<MvCategory> categories;

    public DiscoveryItem(int type, MvCategory category) {
        this.type = type;
        this.categories = new ArrayList<MvCategory>();
        this.categories.add(category);
    }

    public DiscoveryItem(int type, List<MvCategory> categories) {
        this.type = type;
        this.categories = categories;
    }
}
