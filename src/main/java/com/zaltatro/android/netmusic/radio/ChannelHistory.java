/*
 * Value object for a played channel: equality and hashCode both use fmId and fmType, so it works
 * in sets and list lookups.
 */
package com.zaltatro.android.netmusic.radio;

/**
 * One recently played channel, keyed by fmId + fmType.
 */
public class ChannelHistory {

	private int fmId;
	private int fmType;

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

	@Override
	public boolean equals(Object o) {
		return o instanceof ChannelHistory && ((ChannelHistory) o).fmId == fmId
				&& ((ChannelHistory) o).fmType == fmType;
	}

	@Override
	public int hashCode() {
		// Matches equals; for example fmId 5 and fmType 2 give 5 * 31 + 2 = 157.
		return fmId * 31 + fmType;
	}
}
