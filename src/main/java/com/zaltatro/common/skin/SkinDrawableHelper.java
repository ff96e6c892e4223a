package com.zaltatro.common.skin;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * The skin's drawables: plain shapes in the skin's colours.
 */
public class SkinDrawableHelper {

	public static Drawable getButtonBackground(Context context) {
		return new ColorDrawable(SkinColors.getHighlightColor(context));
	}
}
