package com.zaltatro.framework.netmusic.search.entity;

import com.zaltatro.android.common.entity.MV;

import java.util.ArrayList;

/**
 * One page of an MV search: the total and the page's MVs.
 */
public class MvSearchResponse extends SearchResponse {

	private int total;

	private ArrayList<MV> mvList;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public ArrayList<MV> getMvList() {
		return mvList;
	}

	public void setMvList(ArrayList<MV> mvList) {
		this.mvList = mvList;
	}
}
