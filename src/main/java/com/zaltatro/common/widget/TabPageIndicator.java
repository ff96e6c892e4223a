/*
 * Builds one TextView tab per label in a horizontal row, all with equal width. A tap marks that
 * tab selected and then calls the listener; setCurrentItem changes only the selected state, so
 * code can move the selection without a callback.
 */
package com.zaltatro.common.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row of tabs, one per label; tapping a tab selects it and tells the listener.
 */
public class TabPageIndicator extends LinearLayout {

	public interface OnTabSelectedListener {
		void switchTab(int position);
	}

	private OnTabSelectedListener listener;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * The labels are string resource ids, each resolved through the view's context before the tabs
	 * are built.
	 */
	public void setTabArrays(ArrayList<Integer> labels) {
		ArrayList<String> texts = new ArrayList<String>();
		for (Integer label : labels) {
			texts.add(getContext().getString(label));
		}
		setTabWithStringList(texts);
	}

	public void setTabWithStringList(ArrayList<String> labels) {
		// Clearing first makes each call replace the tabs rather than add to them.
		removeAllViews();
		for (int i = 0; i < labels.size(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(labels.get(i));
			tab.setGravity(Gravity.CENTER);
			// A 48dp minimum height turned into pixels, e.g. density 2.0 gives 96 px.
			tab.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
			tab.setBackgroundResource(com.zaltatro.android.R.drawable.tab_indicator_bg);
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setCurrentItem(position);
					if (listener != null) {
						listener.switchTab(position);
					}
				}
			});
			// Width 0 with weight 1 splits the row evenly, e.g. three tabs each take a third.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// The first tab starts selected, and the listener is not called.
		setCurrentItem(0);
	}

	/**
	 * position must be a child index, because getChildAt returns null outside the range and the
	 * cast call then throws.
	 */
	public void setTabTitle(int position, String title) {
		((TextView) getChildAt(position)).setText(title);
	}

	/** Redraws the tabs in the current skin. */
	public void updateSkin(Activity activity) {
		for (int i = 0; i < getChildCount(); i++) {
			// Sets the same background resource again on each existing tab.
			getChildAt(i).setBackgroundResource(com.zaltatro.android.R.drawable.tab_indicator_bg);
		}
	}

	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		this.listener = listener;
	}

	/** Marks the tab at position as selected, without telling the listener. */
	public void setCurrentItem(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}
}
