package com.zaltatro.framework.netmusic.search.entity;

import com.zaltatro.android.common.entity.KGSong;

import java.util.ArrayList;

/**
 * What every search response carries: success, the header items of a first page (shared songs), the
 * request's elapsed time and whether it is the last page.
 */
public class SearchResponse {

	private boolean success;

	private final ArrayList<KGSong> headerItems = new ArrayList<KGSong>();

	private long elapsedTime;

	private boolean lastPage;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public ArrayList<KGSong> getHeaderItems() {
		return headerItems;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public boolean isLastPage() {
		return lastPage;
	}

	public void setLastPage(boolean lastPage) {
		this.lastPage = lastPage;
	}
}
