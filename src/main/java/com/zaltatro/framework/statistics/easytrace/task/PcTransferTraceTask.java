package com.zaltatro.framework.statistics.easytrace.task;

import android.content.Context;

/**
 * Statistics stand-in: records a computer transfer event, with a song count for the list events
 * (see TraceTask).
 */
public class PcTransferTraceTask extends TraceTask {

	public PcTransferTraceTask(Context context, String key) {
		super(key);
	}

	public PcTransferTraceTask(Context context, String key, int count) {
		super(key + " count=" + count);
	}
}
