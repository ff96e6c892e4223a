package com.zaltatro.framework.netmusic.bills.entity;

/**
 * One album of a singer's album tab.
 */
public class SingerAlbum {

	public int albumId;
	public String albumName;
	public String imageUrl;
	public String publishTime;
	public String intro;
	public int songCount;
}
