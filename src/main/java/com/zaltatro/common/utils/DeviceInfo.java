package com.zaltatro.common.utils;

import android.content.Context;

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
