package com.zaltatro.framework.song.entity;

/**
 * A song's file name split into the name shown and its remark (the text in brackets at its end).
 */
public class SongNameInfo {

	private final String displayName;
	private final String remark;

	public SongNameInfo(String displayName, String remark) {
		this.displayName = displayName;
		this.remark = remark;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getRemark() {
		return remark;
	}
}
