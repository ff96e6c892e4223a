package com.zaltatro.android.common.utils;

import com.zaltatro.framework.song.entity.SongNameInfo;

/**
 * Splits a song name such as "Artist - Title (Live)" into "Artist - Title" and the remark "Live".
 */
public class SongNameParser {

	public static SongNameInfo parse(String name) {
		String s = name.trim();
		int open = s.lastIndexOf('(');
		if (s.endsWith(")") && open > 0) {
			return new SongNameInfo(s.substring(0, open).trim(), s.substring(open + 1, s.length() - 1).trim());
		}
		return new SongNameInfo(s, "");
	}
}
