package com.zaltatro.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list whose first header row (the slide header) has a default height.
 */
public class PullDownHeadListView extends ListView {

	public interface OnPullDownListener {
		void onPullDown(int state, int height);
	}

	public PullDownHeadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Gives the first header row this height. */
	public void setDefaultSlideHeaderViewHeight(int height) {
		if (getHeaderViewsCount() > 0) {
			View header = getAdapter() != null ? getAdapter().getView(0, null, this) : null;
			if (header != null) {
				header.setMinimumHeight(height);
			}
		}
	}
}
