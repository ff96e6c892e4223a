package com.zaltatro.common.entity;

/**
 * The quality a song is played or downloaded at.
 */
public enum SongQuality {
	NORMAL, HIGH, SUPER
}
