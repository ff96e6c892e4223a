package com.zaltatro.android.common.entity;

import android.text.SpannableStringBuilder;

/**
 * A song found by its lyric: the song, its module, MV and pay data and the lyric snippet that holds
 * the keyword.
 */
public class Song4LyricSearch extends KGSong {

	private String module;

	private int mvType;

	private int mvTrack;

	private int payInfo;

	private SpannableStringBuilder lyric;

	public Song4LyricSearch(String source) {
		super(source);
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public int getMvType() {
		return mvType;
	}

	public void setMvType(int mvType) {
		this.mvType = mvType;
	}

	public int getMvTrack() {
		return mvTrack;
	}

	public void setMvTrack(int mvTrack) {
		this.mvTrack = mvTrack;
	}

	public int getPayInfo() {
		return payInfo;
	}

	public void setPayInfo(int payInfo) {
		this.payInfo = payInfo;
	}

	public SpannableStringBuilder getLyric() {
		return lyric;
	}

	public void setLyric(SpannableStringBuilder lyric) {
		this.lyric = lyric;
	}
}
