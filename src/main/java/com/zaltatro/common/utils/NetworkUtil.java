package com.zaltatro.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Network policy checks.
 */
public class NetworkUtil {

	/** True when the system restricts the app's background data (data saver). */
	public static boolean isNetworkRestricted(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}
}
