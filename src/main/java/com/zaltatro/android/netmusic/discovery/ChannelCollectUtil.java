/*
 * Static helpers over the CollectedChannels table, keyed by the triple fmid, fmtype and type: a
 * query for whether a row exists, an insert of a new row with names and image URLs, and a delete
 * of matching rows.
 */
package com.zaltatro.android.netmusic.discovery;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltatro.framework.database.DatabaseContract;
import com.zaltatro.framework.database.DatabaseContract.CollectedChannels;

/**
 * The channels the user collected, kept in the database (type 5 = a radio channel).
 */
public class ChannelCollectUtil {

	/**
	 * The three placeholders are filled by key in the same order.
	 */
	private static final String WHERE = "fmid = ? AND fmtype = ? AND type = ?";

	/**
	 * Values are passed as strings, as SQLite selection arguments require.
	 */
	private static String[] key(int fmId, int fmType, int type) {
		return new String[] { String.valueOf(fmId), String.valueOf(fmType), String.valueOf(type) };
	}

	private static SQLiteDatabase db() {
		return DatabaseContract.getDatabase();
	}

	public static boolean isCollected(int fmId, int fmType, int type) {
		Cursor c = db().query(CollectedChannels.TABLE, new String[] { "_id" }, WHERE, key(fmId, fmType, type),
				null, null, null);
		try {
			// True when at least one row matches; the cursor is closed in the finally block even
			// when moveToFirst throws.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * Inserts a row on every call without looking for an existing one; uncollect removes every row
	 * matching the key.
	 */
	public static void collect(int fmId, int fmType, int type, String name, String listImageUrl,
			String detailImageUrl) {
		ContentValues cv = new ContentValues();
		cv.put("fmid", fmId);
		cv.put("fmtype", fmType);
		cv.put("type", type);
		cv.put("name", name);
		cv.put("list_image_url", listImageUrl);
		cv.put("detail_image_url", detailImageUrl);
		// add_date holds milliseconds since the epoch.
		cv.put("add_date", System.currentTimeMillis());
		db().insert(CollectedChannels.TABLE, null, cv);
	}

	public static void uncollect(int fmId, int fmType, int type) {
		db().delete(CollectedChannels.TABLE, WHERE, key(fmId, fmType, type));
	}
}
