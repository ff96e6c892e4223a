package com.zaltatro.common.utils;

import android.content.Context;
import android.os.Build;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Names derived from strings, such as the cache file name of a URL.
 */
public class DeviceIdUtil {

	/** The name trimmed and cut to at most 128 characters ("" for null). */
	public static String truncateName(String name) {
		if (name == null) {
			return "";
		}
		name = name.trim();
		return name.length() > 128 ? name.substring(0, 128) : name;
	}

	/** A file name for s: the hex MD5 of its UTF-8 bytes. */
	public static String toHashName(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return String.valueOf(s.hashCode());
		}
	}

	/** The name without its extension. */
	public static String getFileName(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** The extension with its dot, "" when there is none. */
	public static String getExtName(String name) {
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot) : "";
	}

	/** The name this phone shows to others. */
	public static String getDeviceName(Context context) {
		return Build.MODEL;
	}
}
