package com.zaltatro.framework.statistics.easytrace.task;

import android.content.Context;

/**
 * Statistics stand-in: records one event with nothing more (see TraceTask).
 */
public class SimpleTraceTask extends TraceTask {

	public SimpleTraceTask(Context context, String event) {
		super(context, event);
	}
}
