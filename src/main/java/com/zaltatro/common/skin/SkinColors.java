package com.zaltatro.common.skin;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.zaltatro.android.R;

/**
 * The skin's colours: the highlight and the quick menu's background.
 */
public class SkinColors {

    private static final int HIGHLIGHT_COLOR = 0xFF1E88E5;

    private static SkinColors instance;

    public static synchronized SkinColors getInstance() {
        if (instance == null) {
            instance = new SkinColors();
        }
        return instance;
    }

    public int getQuickMenuBackgroundResId() {
        return R.drawable.quick_menu_bg;
    }

    /** Tints an icon in the highlight colour. */
    public static ColorFilter getHighlightColor() {
        return new PorterDuffColorFilter(HIGHLIGHT_COLOR, PorterDuff.Mode.SRC_IN);
    }

    public static int getHighlightColor(Context context) {
        return HIGHLIGHT_COLOR;
    }

    public static int getPrimaryTextColor() {
        return 0xFF333333;
    }

    /** The app has one skin, the light one. */
    public static SkinType getSkinType() {
        return SkinType.LIGHT;
    }

    public static int getHighlightTextColor(Context context) {
        return context.getResources().getColor(R.color.skin_highlight_text);
    }
}
