package com.zaltatro.framework.statistics.search;

import android.content.Context;

import com.zaltatro.common.network.NetworkCallback;
import com.zaltatro.common.statistics.StatisSender;

/**
 * Stand-in statistics sender for failed song searches: its recorder follows the request (status and
 * times) and send() logs the report through StatisSender.
 */
public class SearchStatisticsSender {

	private final Recorder recorder = new Recorder();

	private SearchErrorType errorType;

	private String content;

	private int statusCode;

	private String recordResult;

	public SearchStatisticsSender(Context context) {
	}

	public Recorder getRecorder() {
		return recorder;
	}

	public void setErrorType(SearchErrorType errorType) {
		this.errorType = errorType;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setRecordResult(String recordResult) {
		this.recordResult = recordResult;
	}

	/** What the recorder saw of the request. */
	public String getStatisticsData() {
		return recorder.buildResult(null);
	}

	public void send() {
		StatisSender.send("SearchError " + errorType + " status " + statusCode + " " + recordResult + " " + content);
	}

	/** Records one request's status code and times. */
	public static class Recorder implements NetworkCallback {

		private long start, response, end;

		private int code;

		public void onRequest() {
			start = System.currentTimeMillis();
		}

		public void onResponse(int stateCode) {
			code = stateCode;
			response = System.currentTimeMillis();
		}

		public void onReadStart() {
		}

		public void onReadEnd() {
		}

		public void onStop() {
			end = System.currentTimeMillis();
		}

		/** "code=..,wait=..,total=.." in milliseconds, prefixed by extra when given. */
		public String buildResult(String extra) {
			String result = "code=" + code + ",wait=" + (response > 0 ? response - start : -1) + ",total="
					+ (end > 0 ? end - start : -1);
			return extra != null ? extra + "," + result : result;
		}
	}
}
