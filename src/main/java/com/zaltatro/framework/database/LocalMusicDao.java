/*
 * Every read goes through the JOIN statement and query(), which builds a LocalMusic from the song
 * columns plus a KGFile from the file columns. It is an inner join, so a localmusic row whose file
 * row is gone never comes back. Writes go straight to the localmusic table through
 * DatabaseContract.getDatabase.
 */
package com.zaltatro.framework.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.entity.SongQuality;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.common.filemanager.dao.KGFileDao;
import com.zaltatro.framework.database.DatabaseContract.Files;
import com.zaltatro.framework.database.DatabaseContract.Songs;

import java.util.ArrayList;

/**
 * The localmusic table: the library's songs, each joined with its file.
 */
public class LocalMusicDao {

	/**
	 * Both tables have an _id column, so the song's id is aliased to song_id. The f.* columns are
	 * left for KGFileDao.fromCursor.
	 */
	private static final String JOIN = "SELECT s." + Songs.ID + " AS song_id, s." + Songs.DISPLAY_NAME + ", f.* FROM "
			+ Songs.TABLE + " s JOIN " + Files.TABLE + " f ON s." + Songs.FILE_ID + " = f." + Files.ID;

	/** All songs, the newest first. */
	public static ArrayList<LocalMusic> getAudioFromKGSongsSortedByTime() {
		// Songs added in the same millisecond are ordered by id, so the later insert comes first.
		return query(JOIN + " ORDER BY s." + Songs.ADDED + " DESC, s." + Songs.ID + " DESC", new String[0]);
	}

	public static LocalMusic getLocalMusicByFileId(long fileId) {
		// If several songs point at one file, the first row the database returns wins; the query
		// sets no order.
		ArrayList<LocalMusic> list = query(JOIN + " WHERE s." + Songs.FILE_ID + " = ?", new String[] { String.valueOf(fileId) });
		return list.isEmpty() ? null : list.get(0);
	}

	public static LocalMusic getyLocalMusicById(long id) {
		ArrayList<LocalMusic> list = query(JOIN + " WHERE s." + Songs.ID + " = ?", new String[] { String.valueOf(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	public static void deleteLocalMusicByFileIds(long[] fileIds) {
		for (long fileId : fileIds) {
			// Runs one delete per file id, each on its own and outside any transaction.
			DatabaseContract.getDatabase().delete(Songs.TABLE, Songs.FILE_ID + "=?", new String[] { String.valueOf(fileId) });
		}
	}

	/**
	 * The library file of the song (its own file, or the one downloaded into SONG_DOWNLOAD_DIR), or -1
	 * without one; the service offers one quality, so quality does not choose.
	 */
	public static long getLocalFileId(KGSong song, SongQuality quality) {
		// Without a file path the download location is assumed, e.g. display name "A - B" and
		// extension "mp3" give SONG_DOWNLOAD_DIR + "A - B.mp3".
		String path = song.getFilePath() != null ? song.getFilePath()
				: Constants.SONG_DOWNLOAD_DIR + song.getDisplayName() + "." + song.getExtName();
		KGFile file = KGFileDao.getFileByPath(path);
		// Both a kgfile row for the path and a localmusic row for that file are needed; otherwise
		// the result is -1.
		return file != null && getLocalMusicByFileId(file.getFileId()) != null ? file.getFileId() : -1;
	}

	/** Adds a song for the file and returns its id. */
	public static long insert(long fileId, String displayName) {
		ContentValues values = new ContentValues();
		values.put(Songs.FILE_ID, fileId);
		values.put(Songs.DISPLAY_NAME, displayName);
		values.put(Songs.ADDED, System.currentTimeMillis());
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		return DatabaseContract.getDatabase().insert(Songs.TABLE, null, values);
	}

	private static ArrayList<LocalMusic> query(String sql, String[] args) {
		ArrayList<LocalMusic> list = new ArrayList<LocalMusic>();
		Cursor c = DatabaseContract.getDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				LocalMusic music = new LocalMusic();
				// getColumnIndexOrThrow throws IllegalArgumentException if the statement lacks the
				// column.
				music.setLocalId(c.getLong(c.getColumnIndexOrThrow("song_id")));
				music.setDisplayName(c.getString(c.getColumnIndexOrThrow(Songs.DISPLAY_NAME)));
				music.setKGFile(KGFileDao.fromCursor(c));
				list.add(music);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
