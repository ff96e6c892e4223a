package com.zaltatro.android.app.statistics;

import com.zaltatro.common.utils.Logger;

/**
 * Statistics stand-in: songs added to and deleted from the library are only logged.
 */
public class SongStatistics {

	public static void onSongAdded(long songId) {
		Logger.d("SongStatistics", "added " + songId);
	}

	public static void onSongDeleted(long songId) {
		Logger.d("SongStatistics", "deleted " + songId);
	}
}
