package com.zaltatro.framework.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltatro.android.app.KugouApplication;

/**
 * The one schema of the local library: the song files on the phone (kgfile) and the library's songs
 * (localmusic), one row per file.
 */
public final class DatabaseContract {

	public static final String DB_NAME = "zaltatro.db";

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

	private static Helper helper;

	private static Context helperContext;

	/** The database of the running application. */
	public static synchronized SQLiteDatabase getDatabase() {
		Context context = KugouApplication.getContext();
		if (helper == null || helperContext != context) {
			helper = new Helper(context);
			helperContext = context;
		}
		return helper.getWritableDatabase();
	}

	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + Files.TABLE + " (" + Files.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Files.PATH + " TEXT UNIQUE, " + Files.NAME + " TEXT, " + Files.EXT + " TEXT, "
					+ Files.TITLE + " TEXT, " + Files.ARTIST + " TEXT)");
			db.execSQL("CREATE TABLE " + Songs.TABLE + " (" + Songs.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Songs.FILE_ID + " INTEGER, " + Songs.DISPLAY_NAME + " TEXT, " + Songs.ADDED + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
