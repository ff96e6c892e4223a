package com.zaltatro.framework.setting.prefs;

/**
 * The framework's settings holder; callers warm it up before a transfer starts.
 */
public class SettingPrefs {

	private static SettingPrefs instance;

	public static synchronized SettingPrefs getInstance() {
		if (instance == null) {
			instance = new SettingPrefs();
		}
		return instance;
	}
}
