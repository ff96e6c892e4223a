package com.zaltatro.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A vertical list of short rows, such as the radio's categories.
 */
public class VerticalListView extends ListView {

	public VerticalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
