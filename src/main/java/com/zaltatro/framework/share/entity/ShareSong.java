/*
 * Plain holder of a song's share data; it has no setters, so its fields are read and written
 * directly.
 */
package com.zaltatro.framework.share.entity;

/**
 * A song as it is shared.
 */
public class ShareSong {

	public String displayName;

	public String songName;

	public String singerName;

	public String hash;

	public String albumName;

	public String imageUrl;

	public long duration;

	public String mvHash;

	public long mixId;
}
