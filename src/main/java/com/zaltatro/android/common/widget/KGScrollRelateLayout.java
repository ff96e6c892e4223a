package com.zaltatro.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A header laid over a list (whose first header row is a spacer of the same height) that scrolls up
 * with the list until its first child is gone, so the views below it stay pinned at the top.
 */
public class KGScrollRelateLayout extends RelativeLayout {

	public KGScrollRelateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** How far the header scrolls: the height of its first child. */
	int getMaxScroll() {
		return getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
	}

	/** Follows a list scrolled so that its spacer's top is at top (0 or less). */
	void follow(ListView listView, int firstVisibleItem) {
		View first = listView.getChildAt(0);
		int y = getMaxScroll();
		if (firstVisibleItem == 0 && first != null) {
			y = Math.min(y, -first.getTop());
		}
		scrollTo(0, Math.max(0, y));
	}

	/** Scrolls a list just shown to where the header is, so the two meet. */
	public void setListViewPositon(ListView listView) {
		if (listView.getFirstVisiblePosition() == 0 || getScrollY() < getMaxScroll()) {
			listView.setSelectionFromTop(0, -getScrollY());
		}
	}
}
