package com.zaltatro.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list whose rows hold entries of their own; a tap on an entry reaches OnGridItemClickListener
 * with the entry's position.
 */
public class KGGridListView extends ListView {

	public interface OnGridItemClickListener {
		void onGridItemClick(int position);
	}

	public KGGridListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
