package com.zaltatro.common.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows a default image until its own is set.
 */
public class KGImageView extends ImageView {

	public KGImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultImageResource(int resId) {
		if (getDrawable() == null) {
			setImageResource(resId);
		}
	}
}
