package com.zaltatro.common.statistics;

import com.zaltatro.common.utils.Logger;

/**
 * Stand-in for the statistics server's sender: logs each task instead of sending it.
 */
public class StatisSender {

	public static void send(Object task) {
		Logger.debug("statistics", String.valueOf(task));
	}
}
