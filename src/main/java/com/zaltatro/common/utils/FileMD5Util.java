/*
 * Streams a file through MD5 in 8 KB chunks and returns the digest as 32 lower-case hex
 * characters, or "" when the file cannot be opened or read.
 */
package com.zaltatro.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 of a file's content, as lower-case hex.
 */
public class FileMD5Util {

	public String getFileHash(File file) {
		try (FileInputStream in = new FileInputStream(file)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md5.update(buf, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) {
				// Each byte becomes exactly two hex digits, e.g. -1 becomes "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return "";
		}
	}
}
