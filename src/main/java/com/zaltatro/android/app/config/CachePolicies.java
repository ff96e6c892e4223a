package com.zaltatro.android.app.config;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.common.config.CachePolicy;

/**
 * The network settings: the base address of the music service (default shared preferences, key
 * KEY_BASE_URL) and the path of each kind of request under it (see HttpRequestClient).
 */
public class CachePolicies {

	public static final String KEY_BASE_URL = "music_service_base_url";

	public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8770";

	public static final CachePolicy SEARCH_SONG = new CachePolicy("search/song");

	public static final CachePolicy SEARCH_MV = new CachePolicy("search/mv");

	public static final CachePolicy SEARCH_LYRIC = new CachePolicy("search/lyric");

	public static final CachePolicy SEARCH_CMD = new CachePolicy("search/cmd");

	public static final CachePolicy SEARCH_PARAM = new CachePolicy("search/param");

	/** A song's audio file, "?hash=". */
	public static final CachePolicy SONG_FILE = new CachePolicy("song/file");

	/** A song's lyric file (LRC), "?hash=". */
	public static final CachePolicy LYRIC_FILE = new CachePolicy("lyric/file");

	/** An MV's stream address, "?hash=" the MV hash. */
	public static final CachePolicy MV_URL = new CachePolicy("mv/url");

	public static final CachePolicy SINGER_INFO = new CachePolicy("singer/info");

	public static final CachePolicy SINGER_SONG = new CachePolicy("singer/song");

	public static final CachePolicy SINGER_ALBUM = new CachePolicy("singer/album");

	public static final CachePolicy SINGER_MV = new CachePolicy("singer/mv");

	public static final CachePolicy ALBUM_SONG = new CachePolicy("album/song");

	public static final CachePolicy RADIO_CHANNELS = new CachePolicy("radio/channels");

	public static final CachePolicy RADIO_RECOMMEND = new CachePolicy("radio/recommend");

	public static final CachePolicy RADIO_SONGS = new CachePolicy("radio/songs");

	public static final CachePolicy RADIO_AUDIENCE = new CachePolicy("radio/audience");

	/** The recommend page (RecDetailCache). */
	public static final CachePolicy DISCOVERY_REC_DETAIL = new CachePolicy("discovery/recommend");

	/** Playlists, "?sort=hot|new&page=", and a playlist's songs, "?specialid=". */
	public static final CachePolicy DISCOVERY_SPECIAL = new CachePolicy("discovery/special");

	public static final CachePolicy DISCOVERY_SPECIAL_SONG = new CachePolicy("discovery/special/song");

	/** The new songs, newest first, and the new albums, by their newest song, "?page=&pagesize=". */
	public static final CachePolicy DISCOVERY_NEW_SONG = new CachePolicy("discovery/new/song");

	public static final CachePolicy DISCOVERY_NEW_ALBUM = new CachePolicy("discovery/new/album");

	/** The MV categories, and a category's MVs, "?categoryid=&page=". */
	public static final CachePolicy MV_CATEGORY = new CachePolicy("mv/category");

	public static final CachePolicy MV_CATEGORY_MV = new CachePolicy("mv/category/mv");

	public static String getBaseUrl() {
		Context context = KugouApplication.getContext();
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_BASE_URL, DEFAULT_BASE_URL);
	}

	public static void setBaseUrl(String url) {
		Context context = KugouApplication.getContext();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_BASE_URL, url).commit();
	}

	/** The address of a path under the base address, e.g. a file the service serves. */
	public static String getUrl(CachePolicy policy) {
		return getBaseUrl() + "/" + policy.getPath();
	}
}
