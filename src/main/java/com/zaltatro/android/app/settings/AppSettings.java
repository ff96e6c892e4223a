package com.zaltatro.android.app.settings;

import android.preference.PreferenceManager;

import com.zaltatro.android.app.KugouApplication;

/**
 * The user's settings: whether the app may go online (online mode, on by default).
 */
public class AppSettings {

	public static final String KEY_ONLINE_MODE = "online_mode";

	public static boolean isOnlineMode() {
		return PreferenceManager.getDefaultSharedPreferences(KugouApplication.getContext())
				.getBoolean(KEY_ONLINE_MODE, true);
	}

	public static void setOnlineMode(boolean online) {
		PreferenceManager.getDefaultSharedPreferences(KugouApplication.getContext()).edit()
				.putBoolean(KEY_ONLINE_MODE, online).commit();
	}
}
