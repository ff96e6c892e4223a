package com.zaltatro.framework.netmusic.channel.entity;

import com.zaltatro.android.common.entity.KGSong;

import java.util.ArrayList;

/**
 * One channel's batch of songs as the service returns it, with the offset of the next batch.
 */
public class ChannelSongsEntity {

	private int fmId;
	private int fmType;
	private String offset;
	private ArrayList<KGSong> songs = new ArrayList<KGSong>();

	public int getFmId() {
		return fmId;
	}

	public void setFmId(int fmId) {
		this.fmId = fmId;
	}

	public int getFmType() {
		return fmType;
	}

	public void setFmType(int fmType) {
		this.fmType = fmType;
	}

	public String getOffset() {
		return offset;
	}

	public void setOffset(String offset) {
		this.offset = offset;
	}

	/** The key the batch is stored under: its offset. */
	public String getSongsKey() {
		return offset;
	}

	public ArrayList<KGSong> getSongs() {
		return songs;
	}
}
