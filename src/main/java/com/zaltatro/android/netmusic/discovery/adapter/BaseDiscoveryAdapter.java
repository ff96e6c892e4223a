package com.zaltatro.android.netmusic.discovery.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.zaltatro.android.R;
import com.zaltatro.android.mv.MvCategoryEntity.MvCategory;
import com.zaltatro.android.mv.MvCategoryEntity.MvParentCategory.MvSubCategory;

/**
 * Base of the category grid adapters: rows of type 0 to 2 and the chosen category's listener.
 */
public abstract class BaseDiscoveryAdapter extends BaseAdapter {

    public interface OnCategorySelectedListener {
        void onCategorySelected(MvCategory category, int parentId, String parentName);
    }

    protected Context context;
    protected LayoutInflater inflater;
    protected OnCategorySelectedListener categoryListener;

    public BaseDiscoveryAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setCategoryListener(OnCategorySelectedListener categoryListener) {
        this.categoryListener = categoryListener;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /** One pixel of border on every side of the grid and between cells, four cells a row. */
    protected void setCellBorder(MvSubCategory category, View border) {
        int lastRowStart = (category.count - 1) / 4 * 4;
        border.setPadding(1, 1, category.index % 4 == 3 || category.index == category.count - 1 ? 1 : 0,
                category.index >= lastRowStart ? 1 : 0);
    }

    protected Drawable getSelectedDrawable() {
        return context.getResources().getDrawable(R.drawable.find_category_selected);
    }
}
