/*
 * Plain holder for the recommend answer: the parser fills its public fields, and the nested
 * classes carry each row's raw fields. The request timing is not parsed with them and is attached
 * separately through its setter.
 */
package com.zaltatro.android.netmusic.discovery;

import com.zaltatro.common.network.RequestTiming;

import java.util.List;

/**
 * The recommend data as RecDetailCache parses it: songs, playlists (plain and two server-titled
 * groups), albums and entries.
 */
public class RecEntity {

	public int status;
	public int errCode;
	public String error;
	public int timestamp;
	public List<Entry> entries;
	public List<Song> songs;
	public List<Playlist> playlists;
	public List<Album> albums;
	/**
	 * These two groups each have their own icon and title in the four fields below.
	 */
	public List<Playlist> firstCustomPlaylists;
	public List<Playlist> secondCustomPlaylists;
	public String firstCustomIcon;
	public String firstCustomTitle;
	public String secondCustomIcon;
	public String secondCustomTitle;

	/**
	 * Kept apart from the parsed fields and only reachable through the getter and setter.
	 */
	private RequestTiming requestTiming;

	public void setRequestTiming(RequestTiming requestTiming) {
		this.requestTiming = requestTiming;
	}

	public RequestTiming getRequestTiming() {
		return requestTiming;
	}

	public static class Entry {
		public int type;
		public String imgUrl, title, specialName, publishTime, singerName, intro, specialImgUrl;
		public String rankImgUrl, bannerUrl, rankName, rankIntro, innerUrl;
		public int songCount, suid, specialId, slid, rankId, rankType, fmId, fmType;
	}

	public static class Song {
		public String source, sourceType, intro, songName, singerImgUrl, singerName, fileName, hash;
		public String extName, mvHash, hash320, sqHash, addTime;
		public int fileSize, bitrate, duration, m4aFileSize, fileSize320, sqFileSize, feeType;
		public boolean isFirst;
	}

	public static class Playlist {
		public boolean isCustom;
		public int customIndex, songCount, suid, specialId, slid, playCount;
		public String specialName, publishTime, singerName, intro, imgUrl, customTitle;
		public List<String> songNames;
	}

	public static class Album {
		public String albumName, imgUrl, publishTime, singerName, intro;
		public int singerId, albumId;
	}
}
