package com.zaltatro.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files of the device: checking, reading and writing whole text files and raw resources.
 */
public class DeviceInfo {

	/**
	 * The "plat" the music service is told: 1 on a tablet, 0 on a phone. The device's own screen
	 * decides, so a screen that has left since (its context is then null) still asks.
	 */
	public static int getPlatform(Context context) {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? 1 : 0;
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).isFile();
	}

	public static String readFile(String path, String charset) throws IOException {
		return read(new FileInputStream(path), charset);
	}

	public static String readRawResource(Context context, int rawId, String charset) throws IOException {
		return read(context.getResources().openRawResource(rawId), charset);
	}

	/** Writes text to path, creating its folder. */
	public static void writeFile(String path, String text, String charset) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes(charset));
		} finally {
			out.close();
		}
	}

	/** The file's name without directory and extension. */
	public static String getFileTitle(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static long getFileSize(String path) {
		return new File(path).length();
	}

	/** The extension without the dot, "" when there is none. */
	public static String getExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	public static String getFileFormat(String path) {
		return getExtension(path);
	}

	public static boolean renameFile(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	/** The file's text, "" when it cannot be read. */
	public static String readText(String path) {
		try {
			return readFile(path, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	public static void writeText(String path, String text) {
		try {
			writeFile(path, text, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The app's version code, 0 when the package manager does not know it. */
	public static long getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private static String read(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toString(charset);
		} finally {
			in.close();
		}
	}
}
