package com.zaltatro.common.network;

/**
 * When the calling thread's last request of HttpRequestClient started, connected, got its status and ended
 * (milliseconds, 0 where it never got there), with its status code (0 without one).
 */
public class RequestTiming {

	private long startTime;

	private long connectTime;

	private long responseTime;

	private long endTime;

	private int statusCode;

	public long getStartTime() {
		return startTime;
	}

	public long getConnectTime() {
		return connectTime;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** Milliseconds from the start to the status, or -1 without one. */
	public long getDelay() {
		return responseTime > 0 ? responseTime - startTime : -1;
	}

	void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	void setResponse(int statusCode, long responseTime) {
		this.statusCode = statusCode;
		this.responseTime = responseTime;
	}

	void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
