package com.zaltatro.android.app.settings;

import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import com.zaltatro.android.app.KugouApplication;

/**
 * The user's settings: whether the app may go online (online mode, on by default), where received
 * songs go, the address a phone has on its own hotspot and the port for the computer over USB.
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

	private static final AppSettings INSTANCE = new AppSettings();

	public static AppSettings getInstance() {
		return INSTANCE;
	}

	public String getMusicDir() {
		String dir = PreferenceManager.getDefaultSharedPreferences(KugouApplication.getContext())
				.getString("music_dir", Environment.getExternalStorageDirectory().getPath() + "/zaltatro/music");
		new File(dir).mkdirs();
		return dir;
	}

	/** The phone's address on its own hotspot, which the QR code carries. */
	public String getHotspotIp() {
		return PreferenceManager.getDefaultSharedPreferences(KugouApplication.getContext())
				.getString("hotspot_ip", "192.168.43.1");
	}

	/** The phone's port for the computer's transfer program over USB (forwarded by the cable). */
	public int getUsbPort() {
		return PreferenceManager.getDefaultSharedPreferences(KugouApplication.getContext()).getInt("usb_port", 5010);
	}
}
