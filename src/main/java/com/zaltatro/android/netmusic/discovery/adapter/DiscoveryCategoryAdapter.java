/*
 * Turns a category entity into a flat list of rows: one leading row with a single "all categories"
 * cell, then, for each parent category, a header row followed by rows of up to four sub category
 * cells. getView draws the two row kinds from two layouts and highlights the cell whose id equals
 * selectedId. Tapping a cell looks up its parent in the same entity, passes the category with that
 * parent's id and name to categoryListener, and then redraws. setEntity has to run before the
 * adapter is queried, because items is only built there.
 */
package com.zaltatro.android.netmusic.discovery.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.mv.MvCategoryEntity;
import com.zaltatro.android.mv.MvCategoryEntity.MvCategory;
import com.zaltatro.android.mv.MvCategoryEntity.MvParentCategory;
import com.zaltatro.android.mv.MvCategoryEntity.MvParentCategory.MvSubCategory;
import com.zaltatro.common.skin.SkinColors;
import com.zaltatro.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryCategoryAdapter extends BaseDiscoveryAdapter {

    /**
     * Kept after building so the click listener can search it for the parent of a tapped sub
     * category.
     */
    private MvCategoryEntity entity;
    private List<DiscoveryItem> items;
    /**
     * Compared against each cell's category id on every draw; no cell matches when no category has
     * this id.
     */
    private int selectedId = 0;

    public DiscoveryCategoryAdapter(final Context context) {
        super(context);
    }

    /**
     * Rebuilds the row list on each call but does not call notifyDataSetChanged, so a list already
     * on screen needs a separate refresh.
     */
    public void setEntity(final MvCategoryEntity entity) {
        this.entity = entity;
        this.items = buildItems(this.entity);
    }

    /**
     * Only stores the id; the highlight changes on the next getView pass, and the click listener
     * does not update it.
     */
    public void setSelectedId(final int selectedId) {
        this.selectedId = selectedId;
    }

    @Override
    public int getItemViewType(int position) {
        // Either 1 for a header row or 2 for a cell row, as assigned in buildItems.
        return items.get(position).type;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // type 1: parent category header, type 2: row of up to four sub categories
        if (type == 1) {
            HeaderHolder holder = null;
            // Rows of both types share the list, so a recycled view is reused only when its tag
            // holds a HeaderHolder; otherwise a fresh header layout is inflated.
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag instanceof HeaderHolder) holder = (HeaderHolder) convertView.getTag();
            }
            if (holder == null) {
                convertView = inflater.inflate(R.layout.find_category_header_item, null);
                holder = new HeaderHolder(convertView);
            }

            DiscoveryItem item = items.get(position);
            // A header row is expected to hold exactly one category; with any other count only a
            // debug line is logged, and a recycled view keeps its old title.
            if (item.categories.size() == 1) {
                holder.titleText.setText(item.categories.get(0).name);
                holder.titleText.setTag(item.categories.get(0).id);
            } else {
                Logger.debug("BLUE", "DiscoverySpecialCategory header item wrong count: " + item.categories.size());
            }
        } else if (type == 2) {
            DiscoveryItemsHolder holder = null;
            if (convertView != null) {
                Object tag = convertView.getTag();
                // holder.reset() runs only on a reused cell row, before its slots are refilled
                // below.
                if (tag instanceof DiscoveryItemsHolder) {
                    holder = (DiscoveryItemsHolder) convertView.getTag();
                    holder.reset();
                }
            }
            if (holder == null) {
                convertView = inflater.inflate(R.layout.find_category_item, null);
                holder = new DiscoveryItemsHolder(convertView);
            }

            DiscoveryItem item = items.get(position);
            boolean hasAdded = false;
            // Walks every cell slot of the row; slots past the row's category count fall to the
            // else branch.
            for (int i = 0; i < holder.itemViews.length; ++i) {
                if (item.categories.size() > i) {
                    TextView cellText = holder.getTextView(holder.itemViews[i]);
                    cellText.setText(item.categories.get(i).name);
                    // The whole category object goes into the tag because categoryClickListener
                    // reads it back from the tapped view.
                    cellText.setTag(item.categories.get(i));
                    cellText.setOnClickListener(categoryClickListener);
                    // The cast holds for every cell row built in buildItems, since the "all" cell
                    // and every grouped entry are sub categories.
                    MvSubCategory subCategory = (MvSubCategory) item.categories.get(i);
                    setCellBorder(subCategory, holder.getBorderView(holder.itemViews[i]));
                    // The selected cell drops its border padding and takes the highlight drawable
                    // and the skin's highlight text color. Other cells get the divider border and
                    // plain colors, which also clears a highlight left on a recycled view.
                    if (item.categories.get(i).id == selectedId) {
                        holder.getBorderView(holder.itemViews[i]).setPadding(0, 0, 0, 0);
                        holder.getBorderView(holder.itemViews[i]).setBackgroundColor(context.getResources().getColor(R.color.music_list_border));
                        cellText.setBackgroundDrawable(getSelectedDrawable());
                        cellText.setTextColor(SkinColors.getHighlightTextColor(context));
                    } else {
                        holder.getBorderView(holder.itemViews[i]).setBackgroundColor(context.getResources().getColor(R.color.song_detail_divider));
                        cellText.setBackgroundColor(context.getResources().getColor(R.color.music_list_border));
                        cellText.setTextColor(context.getResources().getColor(R.color.talent_total_text_color));
                    }
                } else {
                    // Position 0 is always the single-cell "all" row, so its three unused slots
                    // are hidden. On later rows the empty slots stay visible but blank. For a
                    // parent with 6 sub categories the second row has 2 cells: slot 2 gets padding
                    // (1,1,0,0) and slot 3 gets (0,1,0,0).
                    if (position == 0) {
                        holder.itemViews[i].setVisibility(View.GONE);
                    } else {
                        holder.getBorderView(holder.itemViews[i]).setBackgroundColor(context.getResources().getColor(R.color.song_detail_divider));
                        holder.getTextView(holder.itemViews[i]).setText("");
                        if (!hasAdded) {
                            hasAdded = true;
                            holder.getBorderView(holder.itemViews[i]).setPadding(1, 1, 0, 0);
                        } else {
                            holder.getBorderView(holder.itemViews[i]).setPadding(0, 1, 0, 0);
                        }
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Example: an entity with parent A holding 6 sub categories and parent B holding none gives
     * five items: the "all" row, A's header, a row of 4, a row of 2, and B's header. With a null
     * entity, or null parentCategories, only the "all" row is returned.
     */
    public List<DiscoveryItem> buildItems(final MvCategoryEntity entity) {
        List<DiscoveryItem> items = new ArrayList<DiscoveryItem>();
        MvCategoryEntity.MvParentCategory.MvSubCategory allCategory = new MvCategoryEntity.MvParentCategory.MvSubCategory(0, "全部分类");
        // Records position 0 of a group of 1 for the "all" cell, the same call the grouped sub
        // categories get with their parent's total size and index.
        allCategory.withPosition(1, 0);
        DiscoveryItem allRow = new DiscoveryItem(2, allCategory);
        items.add(allRow);
        if (entity != null && entity.parentCategories != null) {
            for (int j = 0; j < entity.parentCategories.size(); ++j) {
                MvCategoryEntity.MvParentCategory parent = (MvCategoryEntity.MvParentCategory) entity.parentCategories.get(j);
                DiscoveryItem header = new DiscoveryItem(1, parent);
                items.add(header);
                if (parent.subCategories != null) {
                    // group the sub categories into rows of four
                    for (int i = 0; i < parent.subCategories.size(); i += 4) {
                        List<MvCategory> entities = new ArrayList<MvCategory>();
                        MvCategory first = ((MvCategoryEntity.MvParentCategory.MvSubCategory) parent.subCategories.get(i)).withPosition(parent.subCategories.size(), i);
                        entities.add(first);
                        // These bounds checks cut off the last group, so it holds between one and
                        // four entries.
                        if (i + 1 < parent.subCategories.size())
                            entities.add(((MvCategoryEntity.MvParentCategory.MvSubCategory) parent.subCategories.get(i + 1)).withPosition(parent.subCategories.size(), i + 1));
                        if (i + 2 < parent.subCategories.size())
                            entities.add(((MvCategoryEntity.MvParentCategory.MvSubCategory) parent.subCategories.get(i + 2)).withPosition(parent.subCategories.size(), i + 2));
                        if (i + 3 < parent.subCategories.size())
                            entities.add(((MvCategoryEntity.MvParentCategory.MvSubCategory) parent.subCategories.get(i + 3)).withPosition(parent.subCategories.size(), i + 3));
                        DiscoveryItem row = new DiscoveryItem(2, entities);
                        items.add(row);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Finds the parent by scanning every parent's sub categories for the tapped id. If two parents
     * contain the same id, the first one wins. With no match, the parent id stays -1 and the name
     * stays empty, which is the case for the "all" cell unless a sub category shares its id.
     */
    private OnClickListener categoryClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            if (object instanceof MvCategory) {
                MvCategory category = (MvCategory) object;
                int parentCategoryId = -1;
                String parentCategoryName = "";
                if (entity != null && entity.parentCategories != null) {
                    // The raw-to-typed list casts are unchecked; a non-matching element type fails
                    // with a ClassCastException inside the loop.
                    for (MvParentCategory p : (List<MvParentCategory>) (List) entity.parentCategories) {
                        if (p.subCategories != null) {
                            for (MvSubCategory s : (List<MvSubCategory>) (List) p.subCategories) {
                                if (s.id == category.id) {
                                    parentCategoryId = p.id;
                                    parentCategoryName = p.name;
                                    break;
                                }
                            }
                            // A match is detected by parentCategoryId >= 0, so the outer loop stops
                            // early only when the parent id is non-negative.
                            if (parentCategoryId >= 0) {
                                break;
                            }
                        }
                    }
                }
                // Without a categoryListener the tap is dropped and nothing is redrawn.
                if (categoryListener != null && category != null) {
                    categoryListener.onCategorySelected(category, parentCategoryId, parentCategoryName);
                    notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Caches the header title view and marks the row layout as a header row, by storing itself as
     * the view's tag so getView can recognise and reuse it.
     */
    private class HeaderHolder {
        public TextView titleText;

        public HeaderHolder(final View view) {
            titleText = (TextView) view.findViewById(R.id.find_category_header);

            view.setTag(this);
        }
    }
}
