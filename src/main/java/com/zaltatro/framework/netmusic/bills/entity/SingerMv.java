package com.zaltatro.framework.netmusic.bills.entity;

/**
 * One MV of a singer's MV tab.
 */
public class SingerMv {

	public String mvName;
	public String singerName;
	public String mvHash;
	public String imageUrl;
}
