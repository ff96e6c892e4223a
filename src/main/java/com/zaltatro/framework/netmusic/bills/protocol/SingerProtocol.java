/*
 * Every public call builds a parameter table, sends it through send(), and hands the JSON to a
 * parser for its result type. send() records a LastRequest in the shared static field whether the
 * request succeeds or throws. The parsers use the same shape: status 1 means success, then
 * data.total and the data.info array are read.
 */
package com.zaltatro.framework.netmusic.bills.protocol;

import android.content.Context;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.framework.netmusic.bills.entity.SingerAlbum;
import com.zaltatro.framework.netmusic.bills.entity.SingerInfo;
import com.zaltatro.framework.netmusic.bills.entity.SingerMv;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The singer module of the music service: a singer's info (by id or by name) and the pages of its
 * songs, albums and MVs; and, in pages of the same answers, discovery's new songs and new albums.
 * Each call blocks and throws when the request fails; an answer whose status is not 1 gives a result
 * with success false.
 */
public class SingerProtocol {

	/**
	 * Sent as pagesize with every paged request; page is passed on as the caller gives it.
	 */
	public static final int PAGE_SIZE = 20;

	/**
	 * Volatile so any thread sees the newest record. Each send overwrites it, so with parallel
	 * calls it holds whichever request finished last.
	 */
	private static volatile LastRequest lastRequest;

	public static class SingerInfoResult {
		public boolean success;
		public SingerInfo info;
	}

	public static class SongResult {
		public boolean success;
		public int total;
		public ArrayList<KGSong> songs;
	}

	public static class AlbumResult {
		public boolean success;
		public int total;
		public List<SingerAlbum> albums;
	}

	public static class MvResult {
		public boolean success;
		public int total;
		public List<SingerMv> mvs;
	}

	/** The address, status and times of the last request, for statistics. */
	public static class LastRequest {
		private final String url;
		private final int errorCode;
		private final long startTime;
		private final long endTime;

		LastRequest(BillsRequest request) {
			url = request.getUrl();
			// Without a timing, the code and both times are 0.
			errorCode = request.getRequestTiming() != null ? request.getRequestTiming().getStatusCode() : 0;
			startTime = request.getRequestTiming() != null ? request.getRequestTiming().getStartTime() : 0;
			endTime = request.getRequestTiming() != null ? request.getRequestTiming().getEndTime() : 0;
		}

		public String getUrl() {
			return url;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}
	}

	public static LastRequest getLastRequest() {
		return lastRequest;
	}

	public static SingerInfoResult getSingerInfo(int singerId) throws Exception {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("singerid", singerId);
		return parseInfo(send(CachePolicies.SINGER_INFO, params));
	}

	public static SingerInfoResult searchSinger(String keyword) throws Exception {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		// The keyword is URL-encoded here as UTF-8, and null becomes an empty string, e.g. "a b"
		// becomes "a+b".
		params.put("singername", URLEncoder.encode(keyword == null ? "" : keyword, "UTF-8"));
		// This uses the same policy as getSingerInfo; only the parameter key differs.
		return parseInfo(send(CachePolicies.SINGER_INFO, params));
	}

	public static SongResult getSongs(Context context, int singerId, String singerName, int page,
			String sourcePath, String sourceType) throws Exception {
		// Each song gets sourcePath as its source and sourceType as its source type.
		return parseSongs(send(CachePolicies.SINGER_SONG, pageParams(singerId, page)), sourcePath, sourceType);
	}

	/** The service's new songs, newest first. */
	public static SongResult getNewSongs(int page, String sourcePath) throws Exception {
		// New songs carry no source type (null).
		return parseSongs(send(CachePolicies.DISCOVERY_NEW_SONG, pageParams(page)), sourcePath, null);
	}

	private static SongResult parseSongs(JSONObject json, String sourcePath, String sourceType) throws Exception {
		SongResult result = new SongResult();
		// optInt yields 0 when status is absent, so that answer counts as failure. After status 1,
		// getJSONObject, getInt and getJSONArray throw JSONException if data, total or info is
		// missing, so the call throws instead of returning success false.
		result.success = json.optInt("status") == 1;
		if (result.success) {
			JSONObject data = json.getJSONObject("data");
			result.total = data.getInt("total");
			result.songs = new ArrayList<KGSong>();
			JSONArray info = data.getJSONArray("info");
			for (int i = 0; i < info.length(); i++) {
				KGSong song = BillsRequest.parseSong(info.getJSONObject(i), sourcePath);
				song.setSourceType(sourceType);
				result.songs.add(song);
			}
		}
		return result;
	}

	public static AlbumResult getAlbums(int singerId, int page) throws Exception {
		return parseAlbums(send(CachePolicies.SINGER_ALBUM, pageParams(singerId, page)));
	}

	/** The service's new albums, in the order of their newest song, each with its singer. */
	public static AlbumResult getNewAlbums(int page) throws Exception {
		return parseAlbums(send(CachePolicies.DISCOVERY_NEW_ALBUM, pageParams(page)));
	}

	private static AlbumResult parseAlbums(JSONObject json) throws Exception {
		AlbumResult result = new AlbumResult();
		result.success = json.optInt("status") == 1;
		if (result.success) {
			JSONObject data = json.getJSONObject("data");
			result.total = data.getInt("total");
			result.albums = new ArrayList<SingerAlbum>();
			JSONArray info = data.getJSONArray("info");
			for (int i = 0; i < info.length(); i++) {
				JSONObject a = info.getJSONObject(i);
				SingerAlbum album = new SingerAlbum();
				// albumid is required and throws when absent. The other fields fall back to "" or
				// 0.
				album.albumId = a.getInt("albumid");
				album.albumName = a.optString("albumname");
				album.imageUrl = a.optString("imgurl");
				album.publishTime = a.optString("publishtime");
				album.intro = a.optString("intro");
				album.songCount = a.optInt("songcount");
				// Answers that do not name the singer, such as a singer's own album tab, leave
				// singerId 0 and singerName "".
				album.singerId = a.optInt("singerid");
				album.singerName = a.optString("singername");
				result.albums.add(album);
			}
		}
		return result;
	}

	public static MvResult getMvs(int singerId, String singerName, int page) throws Exception {
		JSONObject json = send(CachePolicies.SINGER_MV, pageParams(singerId, page));
		MvResult result = new MvResult();
		result.success = json.optInt("status") == 1;
		if (result.success) {
			JSONObject data = json.getJSONObject("data");
			result.total = data.getInt("total");
			result.mvs = new ArrayList<SingerMv>();
			JSONArray info = data.getJSONArray("info");
			for (int i = 0; i < info.length(); i++) {
				JSONObject m = info.getJSONObject(i);
				SingerMv mv = new SingerMv();
				mv.mvName = m.optString("mvname");
				// When the answer omits singername, the name the caller passed is used.
				mv.singerName = m.optString("singername", singerName);
				// mvhash is required, so an MV without it makes the whole page throw.
				mv.mvHash = m.getString("mvhash");
				mv.imageUrl = m.optString("imgurl");
				result.mvs.add(mv);
			}
		}
		return result;
	}

	private static Hashtable<String, Object> pageParams(int singerId, int page) {
		// The singer's pages are the plain page parameters plus singerid.
		Hashtable<String, Object> params = pageParams(page);
		params.put("singerid", singerId);
		return params;
	}

	private static Hashtable<String, Object> pageParams(int page) {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("page", page);
		params.put("pagesize", PAGE_SIZE);
		return params;
	}

	private static JSONObject send(com.zaltatro.common.config.CachePolicy policy, Hashtable<String, Object> params)
			throws Exception {
		BillsRequest request = new BillsRequest(policy, params);
		try {
			return request.send();
		} finally {
			// The finally block records the request even when send throws. url is set before the
			// fetch, so it is present unless building the URL itself failed.
			lastRequest = new LastRequest(request);
		}
	}

	private static SingerInfoResult parseInfo(JSONObject json) throws Exception {
		SingerInfoResult result = new SingerInfoResult();
		result.success = json.optInt("status") == 1;
		if (result.success) {
			// Only singerid and singername are required; the rest default to "" or 0.
			JSONObject data = json.getJSONObject("data");
			SingerInfo info = new SingerInfo();
			info.singerId = data.getInt("singerid");
			info.singerName = data.getString("singername");
			info.description = data.optString("intro");
			info.imageUrl = data.optString("imgurl");
			info.songCount = data.optInt("songcount");
			info.albumCount = data.optInt("albumcount");
			info.mvCount = data.optInt("mvcount");
			result.info = info;
		}
		return result;
	}
}
