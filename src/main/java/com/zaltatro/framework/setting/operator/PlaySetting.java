package com.zaltatro.framework.setting.operator;

/**
 * Playback settings: the source of the list being played (-7 for songs received from a phone).
 */
public class PlaySetting {

	private static final PlaySetting instance = new PlaySetting();

	private volatile long playlistSourceId;

	public static PlaySetting getInstance() {
		return instance;
	}

	public long getPlaylistSourceId() {
		return playlistSourceId;
	}

	public void setPlaylistSourceId(long sourceId) {
		playlistSourceId = sourceId;
	}
}
