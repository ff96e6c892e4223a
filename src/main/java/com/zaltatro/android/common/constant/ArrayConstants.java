/*
 * Keeps one zero-length KGSong array for callers to share.
 */
package com.zaltatro.android.common.constant;

import com.zaltatro.android.common.entity.KGSong;

/**
 * Shared empty arrays.
 */
public class ArrayConstants {

	public static final KGSong[] EMPTY_SONGS = new KGSong[0];
}
