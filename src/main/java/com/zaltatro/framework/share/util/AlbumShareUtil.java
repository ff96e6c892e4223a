/*
 * Builds a plain-text send intent with the title as subject, and the title plus the album's
 * address as text, then starts it through a chooser.
 */
package com.zaltatro.framework.share.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zaltatro.android.R;
import com.zaltatro.android.app.config.CachePolicies;

/**
 * Shares an album through the system's share sheet: its title and its address at the music service.
 */
public class AlbumShareUtil {

	public static void shareAlbum(Context context, int albumId, String title, String imageUrl, String path,
			String source) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, title + " " + CachePolicies.getUrl(CachePolicies.ALBUM_SONG) + "?albumid=" + albumId);
		Intent chooser = Intent.createChooser(send, context.getString(R.string.share));
		// A non-Activity context has no task to start into, so the chooser needs
		// FLAG_ACTIVITY_NEW_TASK or startActivity throws.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
