package com.zaltatro.framework.service;

/**
 * The key a played song is traced under: hash, size and bitrate.
 */
public class PlaySourceKey {

	public static String create(String hash, long size, int bitrate) {
		return hash + "_" + size + "_" + bitrate;
	}
}
