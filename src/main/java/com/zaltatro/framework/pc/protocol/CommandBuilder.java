/*
 * Builds and parses messages of the transfer protocol as UTF-8 JSON. A sender sets a type and puts
 * values, then build() passes each value through toJson, which writes files and songs as song
 * objects. fromBytes reverses this by mapping each key through fromJson: song objects come back as
 * a MusicInfo under "music" and as a PcMusic elsewhere, and whole numbers come back as Integer or
 * Long. The two directions differ: a KGFile or LocalMusic put in reads back as a PcMusic or
 * MusicInfo, and extra fields such as "path" are dropped.
 */
package com.zaltatro.framework.pc.protocol;

import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.common.utils.FileMD5Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One message of the transfer protocol: a type and named values, written as one JSON object
 * ({"type": n, key: value...}). A song file is written as {songId, name, fileSize, hash, format}: it
 * reads back as a PcMusic in a "musics" list and as a MusicInfo under "music".
 */
public class CommandBuilder {

	/** The file of a message: its name and the sender's song id. */
	public static class FileInfo {
		public String name;
		public int songId;
	}

	/** The file that follows a type 3 message: its size in bytes and MD5 ("none" skips the check). */
	public static class MusicInfo extends FileInfo {
		public long size;
		public String hash;
	}

	private int type;

	/**
	 * A second put with the same key replaces the earlier value.
	 */
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public void setType(int type) {
		this.type = type;
	}

	public void setCommand(int type) {
		setType(type);
	}

	public int getType() {
		return type;
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public String build() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			for (Map.Entry<String, Object> e : values.entrySet()) {
				json.put(e.getKey(), toJson(e.getValue()));
			}
		} catch (JSONException e) {
			// A value JSON cannot hold, such as a NaN or infinite number, ends up here and is
			// rethrown as an unchecked exception.
			throw new IllegalArgumentException(e);
		}
		return json.toString();
	}

	public static CommandBuilder fromBytes(byte[] data) throws IOException {
		try {
			// A missing "type" throws like any other parse error and is reported as an
			// IOException.
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			CommandBuilder cb = new CommandBuilder();
			cb.type = json.getInt("type");
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// The type is held in its own field, so it never also appears among the values.
				if (!"type".equals(key)) {
					cb.values.put(key, fromJson(key, json.get(key)));
				}
			}
			return cb;
		} catch (JSONException e) {
			throw new IOException("bad message: " + e.getMessage());
		}
	}

	private static Object toJson(Object value) throws JSONException {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(toJson(item));
			}
			return array;
		}
		if (value instanceof KGFile) {
			KGFile file = (KGFile) value;
			// Name and length come from the path on disk, and File.length gives 0 for a missing
			// file.
			File f = new File(file.getFilePath());
			// The cast keeps only the low 32 bits of a file id that does not fit in an int.
			return song((int) file.getFileId(), f.getName(), f.length(), new FileMD5Util().getFileHash(f), file.getExtension());
		}
		if (value instanceof LocalMusic) {
			LocalMusic music = (LocalMusic) value;
			KGFile file = music.getKGFile();
			// No hash is sent, so a receiver reading this under "music" gets "none".
			return song((int) music.getLocalId(), music.getDisplayName(), new File(file.getFilePath()).length(),
					null, file.getExtension()).put("path", file.getFilePath());
		}
		if (value instanceof PcMusic) {
			PcMusic m = (PcMusic) value;
			return song(m.songId, m.name, m.fileSize, null, m.format).put("artist", m.artist).put("status", m.status);
		}
		if (value instanceof MusicInfo) {
			MusicInfo m = (MusicInfo) value;
			return song(m.songId, m.name, m.size, m.hash, null);
		}
		return value;
	}

	private static JSONObject song(int songId, String name, long size, String hash, String format) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("songId", songId);
		json.put("name", name);
		json.put("fileSize", size);
		// putOpt skips nulls, so a missing hash or format is absent from the output rather than
		// written as JSON null.
		json.putOpt("hash", hash);
		json.putOpt("format", format);
		return json;
	}

	private static Object fromJson(String key, Object value) throws JSONException {
		// Mirrors toJson, which writes JSONObject.NULL for a null value.
		if (value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJson(key, array.get(i)));
			}
			return list;
		}
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			// The key, not the object's fields, picks the type: only "music" gives a MusicInfo,
			// and every other object becomes a PcMusic, including one nested in an array, since
			// array items inherit their parent's key.
			if ("music".equals(key)) {
				MusicInfo info = new MusicInfo();
				info.songId = json.getInt("songId");
				info.name = json.getString("name");
				info.size = json.getLong("fileSize");
				info.hash = json.optString("hash", "none");
				return info;
			}
			PcMusic music = new PcMusic();
			music.songId = json.getInt("songId");
			music.name = json.optString("name");
			music.artist = json.optString("artist");
			music.format = json.optString("format");
			music.fileSize = json.optLong("fileSize");
			music.status = json.optInt("status");
			return music;
		}
		// Doubles pass through unchanged. A whole number becomes a Long if its key ends in "size"
		// or it overflows int, and an Integer otherwise. For example, key "size" with 1024 gives
		// Long 1024, and 3000000000 gives a Long because (int) turns it into -1294967296. The
		// match is case-sensitive, so "fileSize" with value 7 gives Integer 7.
		if (value instanceof Number && !(value instanceof Double)) {
			long n = ((Number) value).longValue();
			if (key.endsWith("size") || n != (int) n) {
				return Long.valueOf(n);
			}
			return Integer.valueOf((int) n);
		}
		return value;
	}
}
