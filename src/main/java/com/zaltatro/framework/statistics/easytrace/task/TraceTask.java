package com.zaltatro.framework.statistics.easytrace.task;

import android.content.Context;

/**
 * Stand-in for one statistics record: the statistics server is not rebuilt, so a record is only
 * written to the log (BackgroundServiceUtil.trace).
 */
public class TraceTask {

	private final String record;

	public TraceTask(Context context, String event) {
		this(event);
	}

	protected TraceTask(String record) {
		this.record = record;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + record;
	}
}
