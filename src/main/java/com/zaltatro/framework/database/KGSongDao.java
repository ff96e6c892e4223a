package com.zaltatro.framework.database;

import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.common.filemanager.dao.KGFileDao;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.framework.statistics.source.SourceConstants;

import java.io.File;
import java.util.ArrayList;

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
		song.setId(songId);
		song.setDisplayName(music.getDisplayName());
		song.setFilePath(music.getKGFile().getFilePath());
		return song;
	}

	/** The library song of the file at path, or null. */
	public static KGSong getSongByPath(String path) {
		KGFile file = KGFileDao.getFileByPath(path);
		LocalMusic music = file == null ? null : LocalMusicDao.getLocalMusicByFileId(file.getFileId());
		return music == null ? null : getSong(music.getLocalId(), SourceConstants.TRANSFER_SOURCE);
	}

	/** Deletes the song's file and its records. */
	public static void deleteSong(long songId) {
		LocalMusic music = LocalMusicDao.getyLocalMusicById(songId);
		if (music != null) {
			new File(music.getFilePath()).delete();
			removeSongRecord(songId);
		}
	}

	/** Takes the songs out of the library and leaves their files. */
	public static void deleteSongRecords(ArrayList<KGSong> songs) {
		for (KGSong song : songs) {
			removeSongRecord(song.getId());
		}
	}

	public static void removeSongRecord(long songId) {
		LocalMusic music = LocalMusicDao.getyLocalMusicById(songId);
		if (music != null) {
			LocalMusicDao.deleteLocalMusicByFileIds(new long[] { music.getFileId() });
			KGFileDao.delete(music.getFileId());
		}
	}
}
