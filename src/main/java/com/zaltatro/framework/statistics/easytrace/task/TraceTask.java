package com.zaltatro.framework.statistics.easytrace.task;

import android.content.Context;

import com.zaltatro.framework.service.util.BackgroundServiceUtil;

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

	public static void traceMenuClick(int menuId, Context context, String source) {
		BackgroundServiceUtil.trace(new TraceTask("menu_click " + menuId + " " + source));
	}

	public static void traceClick(int viewId, Context context, String source) {
		BackgroundServiceUtil.trace(new TraceTask("click " + viewId + " " + source));
	}

	public static void traceTabClick(int tab, String source) {
		BackgroundServiceUtil.trace(new TraceTask("tab_click " + tab + " " + source));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + record;
	}
}
