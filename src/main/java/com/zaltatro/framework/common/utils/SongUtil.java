package com.zaltatro.framework.common.utils;

import com.zaltatro.android.common.entity.KGSong;

import java.util.List;

/**
 * Lookups in song lists.
 */
public class SongUtil {

	/** The index of the first song in list with song's hash, or -1. */
	public static int indexOf(List<KGSong> list, KGSong song) {
		if (list == null || song == null || song.getHashValue() == null) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			if (song.getHashValue().equalsIgnoreCase(list.get(i).getHashValue())) {
				return i;
			}
		}
		return -1;
	}
}
