package com.zaltatro.common.utils;

import android.graphics.Color;
import android.widget.ListView;

/**
 * The common look of the app's lists.
 */
public class ListViewUtil {

	/** No cache colour hint and no overscroll glow, so rows draw on any background. */
	public static void init(ListView listView) {
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
	}
}
