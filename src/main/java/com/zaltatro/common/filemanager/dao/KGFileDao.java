/*
 * Provides static helpers over the Files table of the shared database. insert maps a KGFile's
 * path, name, extension, title and artist to columns and writes the returned row id back into the
 * object. Both lookups go through query, which returns the first matching row as a KGFile or null,
 * and fromCursor does the mapping. delete removes a row by id.
 */
package com.zaltatro.common.filemanager.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.framework.database.DatabaseContract;
import com.zaltatro.framework.database.DatabaseContract.Files;

/**
 * The kgfile table: song files on the phone.
 */
public class KGFileDao {

	public static KGFile getFileByPath(String path) {
		return query(Files.PATH + "=?", path);
	}

	public static KGFile getFileById(long fileId) {
		return query(Files.ID + "=?", String.valueOf(fileId));
	}

	/** Adds the file and returns its id. */
	public static long insert(KGFile file) {
		ContentValues values = new ContentValues();
		values.put(Files.PATH, file.getFilePath());
		values.put(Files.NAME, file.getFileName());
		values.put(Files.EXT, file.getExtension());
		values.put(Files.TITLE, file.getTitle());
		values.put(Files.ARTIST, file.getArtistName());
		long id = DatabaseContract.getDatabase().insert(Files.TABLE, null, values);
		// The caller's object receives the same id that is returned.
		file.setFileId(id);
		return id;
	}

	public static void delete(long fileId) {
		DatabaseContract.getDatabase().delete(Files.TABLE, Files.ID + "=?", new String[] { String.valueOf(fileId) });
	}

	private static KGFile query(String selection, String arg) {
		// Null columns selects all of them, which fromCursor needs. The cursor is closed even when
		// the mapping throws.
		Cursor c = DatabaseContract.getDatabase().query(Files.TABLE, null, selection, new String[] { arg }, null, null, null);
		try {
			// Only the first row is read, so duplicate paths give whichever row the database
			// returns first.
			return c.moveToFirst() ? fromCursor(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The cursor must already be positioned on a row. getColumnIndexOrThrow throws on a missing
	 * column rather than returning -1.
	 */
	public static KGFile fromCursor(Cursor c) {
		KGFile file = new KGFile();
		file.setFileId(c.getLong(c.getColumnIndexOrThrow(Files.ID)));
		file.setFilePath(c.getString(c.getColumnIndexOrThrow(Files.PATH)));
		file.setFileName(c.getString(c.getColumnIndexOrThrow(Files.NAME)));
		file.setExtension(c.getString(c.getColumnIndexOrThrow(Files.EXT)));
		file.setTitle(c.getString(c.getColumnIndexOrThrow(Files.TITLE)));
		file.setArtistName(c.getString(c.getColumnIndexOrThrow(Files.ARTIST)));
		return file;
	}
}
