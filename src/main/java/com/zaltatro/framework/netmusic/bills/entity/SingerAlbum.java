package com.zaltatro.framework.netmusic.bills.entity;

/**
 * One album of a singer's album tab or of discovery's new albums.
 */
public class SingerAlbum {

	public int albumId;
	public String albumName;
	public String imageUrl;
	public String publishTime;
	public String intro;
	public int songCount;
	/** The album's singer where the answer names it (discovery's new albums). */
	public int singerId;
	public String singerName;
}
