package com.zaltatro.framework.statistics.easytrace.task;

import com.zaltatro.framework.service.util.BackgroundServiceUtil;

/**
 * Statistics stand-in: an event on a radio channel or category, with its name and source path (see
 * TraceTask).
 */
public class RadioTraceTask extends TraceTask {

	public RadioTraceTask(String channelName, String sourcePath, String event) {
		super(event + " " + channelName + " " + sourcePath);
	}

	public static void traceChannelEnter(String channelName, String sourcePath) {
		BackgroundServiceUtil.trace(new RadioTraceTask(channelName, sourcePath, "radio_channel_enter"));
	}

	public static void traceClassClick(String className, String sourcePath) {
		BackgroundServiceUtil.trace(new RadioTraceTask(className, sourcePath, "radio_class_click"));
	}
}
