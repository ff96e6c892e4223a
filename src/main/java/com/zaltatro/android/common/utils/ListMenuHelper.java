package com.zaltatro.android.common.utils;

import android.text.TextUtils;
import android.view.Menu;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.KGSong;

/**
 * Builds the menu of an online song row: play next, add to the queue, ringtone, share, download,
 * share ringtone and, when the song has one, its MV.
 */
public class ListMenuHelper {

	private final DelegateFragment fragment;

	private ListMenuHelper(DelegateFragment fragment) {
		this.fragment = fragment;
	}

	public static ListMenuHelper create(DelegateFragment fragment) {
		return new ListMenuHelper(fragment);
	}

	public void fillSongMenu(Menu menu, KGSong song) {
		menu.add(0, R.id.menu_play_next, 0, R.string.menu_play_next);
		menu.add(0, R.id.menu_add_queue, 1, R.string.menu_add_queue);
		menu.add(0, R.id.menu_ringtone, 2, R.string.menu_ringtone);
		menu.add(0, R.id.menu_share, 3, R.string.menu_share);
		menu.add(0, R.id.menu_download, 4, R.string.menu_download);
		menu.add(0, R.id.menu_share_ringtone, 5, R.string.menu_share_ringtone);
		if (song != null && !TextUtils.isEmpty(song.getMvHash())) {
			menu.add(0, R.id.menu_mv, 6, R.string.menu_mv);
		}
	}
}
