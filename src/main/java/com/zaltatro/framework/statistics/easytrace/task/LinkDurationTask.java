package com.zaltatro.framework.statistics.easytrace.task;

import android.content.Context;

/**
 * Stand-in statistics task of the phone-to-phone transfer, logged by BackgroundServiceUtil.trace.
 */
public class LinkDurationTask extends TraceTask {

	public LinkDurationTask(Context context, int role, long millis) {
		super(role + " " + millis);
	}
}
