package com.zaltatro.android.common.entity;

/**
 * The music a song is a recording of, as the lyric screen needs it: hash, display name and singer.
 */
public class KGMusic {

	private final String hash;

	private final String displayName;

	private final String singer;

	public KGMusic(String hash, String displayName, String singer) {
		this.hash = hash;
		this.displayName = displayName;
		this.singer = singer;
	}

	public String getHash() {
		return hash;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getSinger() {
		return singer;
	}
}
