/*
 * Mutable record filled through its setters and turned into one log line by toString; fields left
 * unset print as 0 or false.
 */
package com.zaltatro.framework.statistics.easytrace.entity;

/**
 * Stand-in statistics record of one search page (type, source, success, results, total); the
 * delegates log it.
 */
public class SearchTraceRecord {

	/**
	 * setSearchType takes any int, not just these three.
	 */
	public static final int TYPE_SONG = 1;

	public static final int TYPE_MV = 2;

	public static final int TYPE_LYRIC = 3;

	private int searchType, source;

	private boolean success, hasResult;

	private long total;

	public void setSearchType(int searchType) {
		this.searchType = searchType;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setHasResult(boolean hasResult) {
		this.hasResult = hasResult;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	@Override
	public String toString() {
		// Example: type 1, source 2, success and results, total 30 give "Search type 1 source 2
		// success true hasResult true total 30".
		return "Search type " + searchType + " source " + source + " success " + success + " hasResult " + hasResult
				+ " total " + total;
	}
}
