package com.zaltatro.framework.statistics.easytrace.task;

import android.content.Context;

/**
 * Statistics stand-in: records one event (see TraceTask).
 */
public class ClickTraceTask extends TraceTask {

	public ClickTraceTask(Context context, String event) {
		super(context, event);
	}
}
