package com.zaltatro.framework.service.util;

import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.statistics.easytrace.task.TraceTask;

/**
 * The app's background work: statistics records (a stand-in that only logs them).
 */
public class BackgroundServiceUtil {

	public static void trace(TraceTask task) {
		Logger.d("trace", String.valueOf(task));
	}

	/** Records that a song starts playing, under its PlaySourceKey. */
	public static void tracePlayNow(String playSource) {
		Logger.d("trace", "PlayNow: " + playSource);
	}
}
