package com.zaltatro.common.utils;

import android.view.View;

/**
 * View animation helpers.
 */
public class AnimUtil {

    /** Turns view to degrees (0 is upright). */
    public static void rotate(View view, float degrees) {
        view.setRotation(degrees);
    }
}
