package com.zaltatro.android.netmusic.search;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The lyric snippets of the lyric search, by song hash (SpannableStringBuilder values).
 */
public class LyricCache {

	private static final LyricCache sInstance = new LyricCache();

	private final Map<String, Object> cache = Collections.synchronizedMap(new HashMap<String, Object>());

	public static LyricCache getInstance() {
		return sInstance;
	}

	public Map<String, Object> getCache() {
		return cache;
	}
}
