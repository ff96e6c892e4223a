package com.zaltatro.common.constant;

import android.os.Environment;

/**
 * The app's folders and cache files on external storage.
 */
public class Constants {

	public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zaltatro/";

	/** Where downloaded songs are saved, ending with a separator. */
	public static final String SONG_DOWNLOAD_DIR = ROOT_PATH + "download/";

	/** The folder of lyric files, ending with a separator. */
	public static final String LYRIC_PATH = ROOT_PATH + "lyric/";

	/** The folder of cached images, ending with a separator. */
	public static final String IMAGE_CACHE_PATH = ROOT_PATH + "image/";

	public static final String IMAGE_CACHE_DIR = IMAGE_CACHE_PATH;
	/** The folder of singer pictures, ending with a separator. */
	public static final String SINGER_IMAGE_DIR = ROOT_PATH + "singer/";

	/** The radio's cached service answers, read by RadioChannelLoader. */
	public static final String CHANNEL_LIST_FILE = ROOT_PATH + "radio/channels.json";
	public static final String CHANNEL_SONGS_FILE = ROOT_PATH + "radio/channelsongs.json";
	public static final String RECOMMEND_CHANNEL_FILE = ROOT_PATH + "radio/recommend.json";
	public static final String CHANNEL_AUDIENCE_FILE = ROOT_PATH + "radio/audience.json";

	/** The recommend page's cache: 8 bytes of write time, then the service's answer. */
	public static final String DISCOVERY_REC_CACHE_PATH = ROOT_PATH + "discovery/recdetail.dat";
}
