package com.zaltatro.android.app.online;

import com.zaltatro.android.common.entity.KGSong;

/**
 * The online state kept for the player: the songs waiting for the channel about to play (empty
 * when the channel's songs go to the player at once).
 */
public class OnlineUtil {

	private static KGSong[] channelSongs = new KGSong[0];

	public static synchronized void setChannelSongs(KGSong[] songs) {
		channelSongs = songs;
	}
}
