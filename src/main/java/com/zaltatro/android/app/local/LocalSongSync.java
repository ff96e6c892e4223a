package com.zaltatro.android.app.local;

import com.zaltatro.common.utils.Logger;

/**
 * Stand-in for the library's sync with the account: logs the songs added and removed.
 */
public class LocalSongSync {

	public static void onSongAdded(long songId) {
		Logger.debug("LocalSongSync", "added " + songId);
	}

	public static void onSongRemoved(long songId) {
		Logger.debug("LocalSongSync", "removed " + songId);
	}
}
