package com.zaltatro.framework.statistics.easytrace.task;

import android.content.Context;

/**
 * Stand-in statistics task of the phone-to-phone transfer, logged by BackgroundServiceUtil.trace.
 */
public class TransferStartTask extends TraceTask {

	public TransferStartTask(Context context, int role, long value) {
		super(role + " " + value);
	}
}
