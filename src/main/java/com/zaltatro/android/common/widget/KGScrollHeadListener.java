/*
 * Passes the list's first visible position to the header layout's follow on every scroll, which
 * sets the header's offset; scroll-state changes do nothing.
 */
package com.zaltatro.android.common.widget;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list's scroll listener that moves a KGScrollRelateLayout header along with the list.
 */
public class KGScrollHeadListener implements AbsListView.OnScrollListener {

	private final KGScrollRelateLayout scrollLayout;

	public KGScrollHeadListener(KGScrollRelateLayout scrollLayout) {
		this.scrollLayout = scrollLayout;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A null layout, a list that is not a ListView or a hidden list leaves the header
		// untouched.
		if (scrollLayout != null && view instanceof ListView && view.isShown()) {
			scrollLayout.follow((ListView) view, firstVisibleItem);
		}
	}
}
