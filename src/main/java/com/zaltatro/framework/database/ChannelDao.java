package com.zaltatro.framework.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.netmusic.radio.ChannelHistory;
import com.zaltatro.framework.database.DatabaseContract.Channels;

import java.util.ArrayList;

/**
 * The radio's channels in the database: saving and deleting channels, their first song, and the
 * history of played channels (newest first).
 */
public class ChannelDao {

	private static final String WHERE_CHANNEL = "fmid = ? AND fmtype = ?";

	private static ChannelDao sInstance;

	public static synchronized ChannelDao getInstance() {
		if (sInstance == null) {
			sInstance = new ChannelDao();
		}
		return sInstance;
	}

	private static SQLiteDatabase db() {
		return DatabaseContract.getDatabase();
	}

	private static String[] key(int fmId, int fmType) {
		return new String[] { String.valueOf(fmId), String.valueOf(fmType) };
	}

	private static ContentValues values(Channel channel) {
		ContentValues cv = new ContentValues();
		cv.put("fmid", channel.getFmId());
		cv.put("fmtype", channel.getFmType());
		cv.put("fmname", channel.getFmName());
		cv.put("classid", channel.getClassId());
		cv.put("classname", channel.getClassName());
		cv.put("imageurl", channel.getImageUrl());
		cv.put("bannerurl", channel.getBannerUrl());
		cv.put("isnew", channel.getIsNew());
		return cv;
	}

	/** Inserts the rows into the table the uri names (its last path segment). */
	public static void bulkInsert(Context context, Uri uri, ContentValues[] values) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				db.insert(uri.getLastPathSegment(), null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Updates the channel's list fields, or adds it when it is new; its history mark stays. */
	public void saveChannel(Channel channel) {
		ContentValues cv = values(channel);
		if (db().update(Channels.TABLE, cv, WHERE_CHANNEL, key(channel.getFmId(), channel.getFmType())) == 0) {
			long now = System.currentTimeMillis();
			cv.put("add_date", now);
			cv.put("modified_date", now);
			db().insert(Channels.TABLE, null, cv);
		}
	}

	public void deleteChannel(int fmId, int fmType) {
		db().delete(Channels.TABLE, WHERE_CHANNEL, key(fmId, fmType));
	}

	/** Stores the song a channel starts with and the key (offset) of its batch. */
	public void saveChannelSong(int fmId, int fmType, String songsKey, KGSong song) {
		ContentValues cv = new ContentValues();
		cv.put("offset", songsKey);
		cv.put("hashvalue", song.getHashValue());
		cv.put("displayname", song.getDisplayName());
		cv.put("extname", song.getExtName());
		cv.put("duration", String.valueOf(song.getDuration()));
		cv.put("bitrate", String.valueOf(song.getBitrate()));
		db().update(Channels.TABLE, cv, WHERE_CHANNEL, key(fmId, fmType));
	}

	/** Marks the channel as played now (history 1) or not (0); a played channel moves to the front. */
	public void saveChannelHistory(Channel channel, int history) {
		ContentValues cv = values(channel);
		long now = System.currentTimeMillis();
		cv.put("history", history);
		cv.put("add_date", now);
		cv.put("modified_date", now);
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.delete(Channels.TABLE, WHERE_CHANNEL, key(channel.getFmId(), channel.getFmType()));
			db.insert(Channels.TABLE, null, cv);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The played channels, the last played first. */
	public ArrayList<ChannelHistory> getChannelHistory() {
		ArrayList<ChannelHistory> list = new ArrayList<ChannelHistory>();
		Cursor c = db().query(Channels.TABLE, new String[] { "fmid", "fmtype" }, "history = ?",
				new String[] { "1" }, null, null, "modified_date DESC, _id DESC");
		try {
			while (c.moveToNext()) {
				ChannelHistory h = new ChannelHistory();
				h.setFmId(c.getInt(0));
				h.setFmType(c.getInt(1));
				list.add(h);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
