package com.zaltatro.framework.netmusic.bills.entity;

import com.zaltatro.common.network.RequestTiming;

/**
 * A page of a song list of the music service (an album's songs) with the timing of its request.
 */
public class BillsResult extends NetSongResponse {

	private RequestTiming requestTiming;

	public RequestTiming getRequestTiming() {
		return requestTiming;
	}

	public void setRequestTiming(RequestTiming requestTiming) {
		this.requestTiming = requestTiming;
	}
}
