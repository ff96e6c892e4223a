package com.zaltatro.framework.statistics.easytrace.task;

import android.content.Context;

/**
 * Statistics stand-in: records one event (see TraceTask).
 */
public class EventTraceTask extends TraceTask {

	public EventTraceTask(Context context, String event) {
		super(context, event);
	}
}
