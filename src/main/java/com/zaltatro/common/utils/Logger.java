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
}
