package com.zaltatro.framework.statistics.easytrace.task;

/**
 * Statistics stand-in: records a transfer count, kind 2 = songs received, 3 = songs received
 * successfully (see TraceTask).
 */
public class PcTransferCountTask extends TraceTask {

	public PcTransferCountTask(int kind, int count) {
		super("kind=" + kind + " count=" + count);
	}
}
