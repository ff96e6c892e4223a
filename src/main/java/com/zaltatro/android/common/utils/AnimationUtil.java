package com.zaltatro.android.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * The short animations of a song row: play (the row blinks) and insert into the queue (the row
 * shrinks back). The listener is called on the main thread when the animation's time is over.
 */
public class AnimationUtil {

	private static final long DURATION = 300;

	public abstract static class AnimationListener {
		public abstract void onAnimationEnd();
	}

	public static void startPlayAnimation(Context context, View view, AnimationListener listener) {
		start(view, new AlphaAnimation(1f, 0.3f), listener);
	}

	public static void startInsertAnimation(Context context, View view, AnimationListener listener) {
		start(view, new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f), listener);
	}

	private static void start(View view, Animation animation, final AnimationListener listener) {
		animation.setDuration(DURATION);
		if (view != null) {
			view.startAnimation(animation);
		}
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAnimationEnd();
				}
			}
		}, DURATION);
	}
}
