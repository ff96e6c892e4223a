package com.zaltatro.android.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * The short flash of a row that is about to play; the callback runs when it ends.
 */
public class PlayAnimator {

	private static final long DURATION = 300;

	public interface Callback {
		void onAnimationEnd();
	}

	public static void startAnimation(Context context, View view, final Callback callback) {
		AlphaAnimation flash = new AlphaAnimation(1f, 0.3f);
		flash.setDuration(DURATION);
		view.startAnimation(flash);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				callback.onAnimationEnd();
			}
		}, DURATION);
	}
}
