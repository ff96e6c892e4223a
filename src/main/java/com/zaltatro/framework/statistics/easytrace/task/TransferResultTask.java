package com.zaltatro.framework.statistics.easytrace.task;

import android.content.Context;

/**
 * Stand-in statistics task of the phone-to-phone transfer, logged by BackgroundServiceUtil.trace.
 */
public class TransferResultTask extends TraceTask {

	public TransferResultTask(Context context, int role, int result) {
		super(role + " " + result);
	}
}
