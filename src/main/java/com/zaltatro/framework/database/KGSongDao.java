package com.zaltatro.framework.database;

import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.LocalMusic;

/**
 * Library songs as the player knows them.
 */
public class KGSongDao {

	/** The library song with this id, or null; source names where the caller found the id. */
	public static KGSong getSong(long songId, String source) {
		LocalMusic music = LocalMusicDao.getyLocalMusicById(songId);
		if (music == null) {
			return null;
		}
		KGSong song = new KGSong(source);
		song.setDisplayName(music.getDisplayName());
		song.setFilePath(music.getKGFile().getFilePath());
		return song;
	}
}
