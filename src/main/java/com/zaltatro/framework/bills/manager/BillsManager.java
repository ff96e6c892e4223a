package com.zaltatro.framework.bills.manager;

import android.content.Context;

import com.zaltatro.android.R;
import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

/**
 * Hands the song lists of the music service (albums) to the player.
 */
public class BillsManager {

	private static BillsManager instance;

	public static synchronized BillsManager getInstance() {
		if (instance == null) {
			instance = new BillsManager();
		}
		return instance;
	}

	/** Adds the album's songs to the end of the play queue. */
	public void playAlbum(String singerName, int singerId, String albumTitle, int albumId, Context context,
			KGSong[] songs) {
		PlaybackServiceUtil.enqueue(songs);
		KugouApplication.showMsg(context.getString(R.string.add_queue_done));
	}
}
