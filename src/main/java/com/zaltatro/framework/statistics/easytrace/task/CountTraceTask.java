package com.zaltatro.framework.statistics.easytrace.task;

/**
 * Statistics stand-in: records an event with a count (see TraceTask).
 */
public class CountTraceTask extends TraceTask {

	public CountTraceTask(String count, Object source, String event) {
		super(event + " count=" + count + " source=" + source);
	}
}
