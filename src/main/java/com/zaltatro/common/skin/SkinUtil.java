package com.zaltatro.common.skin;

import android.content.Context;

/**
 * The app's skin. It has one skin (SkinColors), so a change of skin has nothing to reload.
 */
public class SkinUtil {

	public static void updateSkinColor(Context context) {
	}
}
