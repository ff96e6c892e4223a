package com.zaltatro.framework.netmusic.search.entity;

import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.common.network.RequestTiming;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One page of a song search: the total, the songs (a first page starts with a title row), the
 * spelling correction and extras of a first page, and statistics of the request.
 */
public class SongSearchResponse extends SearchResponse {

	private int total;

	private ArrayList<KGSong> songs;

	private String correction;

	private JSONObject searchExtras;

	private String statisticsData;

	private RequestTiming requestDelay;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public ArrayList<KGSong> getSongs() {
		return songs;
	}

	public void setSongs(ArrayList<KGSong> songs) {
		this.songs = songs;
	}

	public String getCorrection() {
		return correction;
	}

	public void setCorrection(String correction) {
		this.correction = correction;
	}

	public JSONObject getSearchExtras() {
		return searchExtras;
	}

	public void setSearchExtras(JSONObject searchExtras) {
		this.searchExtras = searchExtras;
	}

	public String getStatisticsData() {
		return statisticsData;
	}

	public void setStatisticsData(String statisticsData) {
		this.statisticsData = statisticsData;
	}

	public RequestTiming getRequestDelay() {
		return requestDelay;
	}

	public void setRequestDelay(RequestTiming requestDelay) {
		this.requestDelay = requestDelay;
	}
}
