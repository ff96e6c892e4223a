package com.zaltatro.framework.share.util;

import android.content.Context;
import android.content.Intent;

import com.zaltatro.android.R;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.framework.share.entity.ShareSong;

/**
 * Hands a song to the system's share sheet: its name and the music service's address of its file.
 */
public class ShareUtil {

	public static void shareSong(Context context, ShareSong song) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, song.displayName);
		send.putExtra(Intent.EXTRA_TEXT, song.displayName + " " + CachePolicies.getUrl(CachePolicies.SONG_FILE)
				+ "?hash=" + song.hash);
		Intent chooser = Intent.createChooser(send, context.getString(R.string.share_song));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
