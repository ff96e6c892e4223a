/*
 * Declares the table and column names and creates all four tables when the database file is first
 * made. getDatabase keeps one helper per application context and returns its writable database;
 * every DAO here reaches the data only through that call.
 */
package com.zaltatro.framework.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zaltatro.android.app.KugouApplication;

/**
 * The app's one schema: the song files on the phone (kgfile), the library's songs (localmusic), one
 * row per file, and the radio's channels (channels, collected_channels).
 */
public final class DatabaseContract {

	public static final String DB_NAME = "zaltatro.db";

	/**
	 * Helper's onUpgrade is empty, so raising this number alters no table in an existing database.
	 */
	public static final int DB_VERSION = 1;

	public static final class Files {
		public static final String TABLE = "kgfile";
		public static final String ID = "_id";
		public static final String PATH = "filepath";
		public static final String NAME = "filename";
		public static final String EXT = "extension";
		public static final String TITLE = "title";
		public static final String ARTIST = "artist";
	}

	public static final class Songs {
		public static final String TABLE = "localmusic";
		public static final String ID = "_id";
		public static final String FILE_ID = "fileid";
		public static final String DISPLAY_NAME = "displayname";
		public static final String ADDED = "addedtime";
	}

	public static final String AUTHORITY = "com.zaltatro.android.provider";

	/** The radio's channels, with the song they start with and whether they were played (history). */
	public static final class Channels {
		public static final String TABLE = "channels";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
		/**
		 * With ON CONFLICT REPLACE, inserting a row whose fmid and fmtype already exist deletes
		 * the old row and adds the new one under a new _id.
		 */
		static final String CREATE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " fmid INTEGER, fmtype INTEGER, fmname TEXT, classid INTEGER, classname TEXT, imageurl TEXT,"
				+ " bannerurl TEXT, isnew TEXT, hashvalue TEXT, history INTEGER DEFAULT 0, offset TEXT,"
				+ " displayname TEXT, trackname TEXT, artistname TEXT, extname TEXT, duration TEXT, bitrate TEXT,"
				+ " value2 TEXT, value3 TEXT, m4a_hash TEXT, hash_320 TEXT, size_320 INTEGER, add_date INTEGER,"
				+ " modified_date INTEGER, UNIQUE (fmid, fmtype) ON CONFLICT REPLACE)";
	}

	/** The radio channels the user collected (type 5). */
	public static final class CollectedChannels {
		public static final String TABLE = "collected_channels";
		/**
		 * The same replace rule applies here, but the key also includes type, so one channel can
		 * have a row for each type.
		 */
		static final String CREATE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " fmid INTEGER, fmtype INTEGER, type INTEGER, name TEXT, list_image_url TEXT,"
				+ " detail_image_url TEXT, add_date INTEGER, UNIQUE (fmid, fmtype, type) ON CONFLICT REPLACE)";
	}

	private static Helper helper;

	/**
	 * Kept so getDatabase can tell when the application context has changed.
	 */
	private static Context helperContext;

	/** The database of the running application. */
	public static synchronized SQLiteDatabase getDatabase() {
		Context context = KugouApplication.getContext();
		// The contexts are compared by identity. For a different context, the old helper is closed
		// and a new helper is opened on the same file.
		if (helper == null || helperContext != context) {
			if (helper != null) {
				helper.close();
			}
			helper = new Helper(context);
			helperContext = context;
		}
		// On the first open this creates the file and runs onCreate.
		return helper.getWritableDatabase();
	}

	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// filepath is UNIQUE, so each path has at most one kgfile row.
			db.execSQL("CREATE TABLE " + Files.TABLE + " (" + Files.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Files.PATH + " TEXT UNIQUE, " + Files.NAME + " TEXT, " + Files.EXT + " TEXT, "
					+ Files.TITLE + " TEXT, " + Files.ARTIST + " TEXT)");
			// fileid refers to kgfile._id with no foreign key, so removing a song means deleting
			// both rows, as KGSongDao.removeSongRecord does.
			db.execSQL("CREATE TABLE " + Songs.TABLE + " (" + Songs.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Songs.FILE_ID + " INTEGER, " + Songs.DISPLAY_NAME + " TEXT, " + Songs.ADDED + " INTEGER)");
			db.execSQL(Channels.CREATE);
			db.execSQL(CollectedChannels.CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
