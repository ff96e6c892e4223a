/*
 * Thin wrappers over android.util.Log. The one-argument info uses the fixed app tag. d, log and
 * the two-argument info pass the message through String.valueOf, so a null message is logged as
 * "null".
 */
package com.zaltatro.common.utils;

import android.util.Log;

/**
 * The app's log.
 */
public class Logger {

	private static final String TAG = "zaltatro";

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void trace(String tag, String msg) {
		Log.v(tag, msg);
	}
}
