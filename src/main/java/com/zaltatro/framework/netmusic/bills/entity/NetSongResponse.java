package com.zaltatro.framework.netmusic.bills.entity;

import com.zaltatro.android.common.entity.KGSong;

import java.util.ArrayList;

/**
 * One page of online songs and the total the service reports.
 */
public class NetSongResponse {

	private ArrayList<KGSong> songs;
	private int total;

	public ArrayList<KGSong> getSongs() {
		return songs;
	}

	public void setSongs(ArrayList<KGSong> songs) {
		this.songs = songs;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
