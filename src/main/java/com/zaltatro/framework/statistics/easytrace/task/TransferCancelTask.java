package com.zaltatro.framework.statistics.easytrace.task;

import android.content.Context;

/**
 * Stand-in statistics task of the phone-to-phone transfer, logged by BackgroundServiceUtil.trace.
 */
public class TransferCancelTask extends TraceTask {

	public TransferCancelTask(Context context, int role, String reason) {
		super(role + " " + reason);
	}
}
