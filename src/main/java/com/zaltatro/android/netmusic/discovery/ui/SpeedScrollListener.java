package com.zaltatro.android.netmusic.discovery.ui;

import android.widget.AbsListView;

/**
 * Tells a list's image loading when scrolling is too fast to load rows (state 1) and when it is
 * slow or stopped again (state 2).
 */
public abstract class SpeedScrollListener implements AbsListView.OnScrollListener {

	public static final int SPEED_TOO_FAST = 1;
	public static final int SPEED_OK = 2;

	/** Rows per second above which loading pauses. */
	private static final float MAX_ROWS_PER_SECOND = 10f;

	private int lastFirst = -1;
	private long lastTime;
	private int state = SPEED_OK;

	public abstract void onSpeedStateChanged(int state);

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			setState(SPEED_OK);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		long now = System.currentTimeMillis();
		if (lastFirst >= 0 && firstVisibleItem != lastFirst && now > lastTime) {
			float rowsPerSecond = Math.abs(firstVisibleItem - lastFirst) * 1000f / (now - lastTime);
			setState(rowsPerSecond > MAX_ROWS_PER_SECOND ? SPEED_TOO_FAST : SPEED_OK);
		}
		if (firstVisibleItem != lastFirst) {
			lastFirst = firstVisibleItem;
			lastTime = now;
		}
	}

	private void setState(int newState) {
		if (newState != state) {
			state = newState;
			onSpeedStateChanged(newState);
		}
	}
}
