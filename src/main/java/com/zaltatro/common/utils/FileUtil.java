package com.zaltatro.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import com.zaltatro.android.R;
import com.zaltatro.android.app.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Network checks and the dialogs that go with them, sizes, and byte-range file access.
 */
public class FileUtil {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Tells that the app is in offline mode and offers to go online. */
	public static void showOfflineDialog(Context context) {
		new AlertDialog.Builder(context).setMessage(R.string.offline_mode_message)
				.setPositiveButton(R.string.offline_mode_go_online, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppSettings.setOnlineMode(true);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** "wifi" on Wi-Fi, "mobile" on a cellular network, "" with no connection. */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static int dip2px(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The height of a list's slide header: a third of the screen. */
	public static int getSlideHeaderHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels / 3;
	}

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	/** The room left on the phone's storage, in bytes. */
	public static long getStorageSize(Context context) {
		return Environment.getExternalStorageDirectory().getFreeSpace();
	}

	/** len bytes of the file from off (fewer at its end), or null when it cannot be read. */
	public static byte[] readBytes(String path, int off, int len) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			try {
				int n = (int) Math.max(0, Math.min(len, file.length() - off));
				byte[] bytes = new byte[n];
				file.seek(off);
				file.readFully(bytes);
				return bytes;
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The file's bytes from off to its end, or null when it cannot be read. */
	public static byte[] readBytesFrom(String path, int off) {
		return readBytes(path, off, Integer.MAX_VALUE);
	}

	/** Creates the file and its folder when missing, a new file with size zero bytes. */
	public static void prepareFile(String path, int size) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			write(path, new byte[size], false);
		}
	}

	public static void writeBytes(String path, byte[] bytes) throws IOException {
		write(path, bytes, false);
	}

	public static void appendBytes(String path, byte[] bytes) throws IOException {
		write(path, bytes, true);
	}

	private static void write(String path, byte[] bytes, boolean append) throws IOException {
		FileOutputStream out = new FileOutputStream(path, append);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
