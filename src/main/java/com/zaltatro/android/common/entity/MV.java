package com.zaltatro.android.common.entity;

/**
 * An MV of the music service: name, singer, hash, cover image and the source path it was listed under.
 */
public class MV {

	private String mvName;

	private String singerName;

	private String mvHash;

	private String imageUrl;

	private String sourcePath;

	public MV(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getMvName() {
		return mvName;
	}

	public void setMvName(String mvName) {
		this.mvName = mvName;
	}

	public String getSingerName() {
		return singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}

	public String getMvHash() {
		return mvHash;
	}

	public void setMvHash(String mvHash) {
		this.mvHash = mvHash;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}
}
