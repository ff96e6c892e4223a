package com.zaltatro.android.common.utils;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.listener.SongMenuListener;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

/**
 * What a song list's rows need from their screen: the playing mark and the row menu.
 */
public class SongListHelper {

	/** Tells a row whether its song is the one playing. */
	public static class ClickHelper {

		public boolean isPlaying(KGSong song) {
			return PlaybackServiceUtil.comparePlaySongAndInputSong(song) && PlaybackServiceUtil.isPlaying();
		}
	}

	/** Opens a row's menu (menu search_song_menu) and hands the chosen item to the listener. */
	public static class MenuHelper {

		private final DelegateFragment fragment;

		MenuHelper(DelegateFragment fragment) {
			this.fragment = fragment;
		}

		public PopupMenu showMenu(final View anchor, final int position, final SongMenuListener listener) {
			PopupMenu menu = new PopupMenu(fragment.getActivity(), anchor);
			menu.inflate(R.menu.search_song_menu);
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					listener.onMenuItemClick(item, position, anchor);
					return true;
				}
			});
			menu.show();
			return menu;
		}
	}

	public static ClickHelper createClickHelper(DelegateFragment fragment) {
		return new ClickHelper();
	}

	public static MenuHelper createMenuHelper(DelegateFragment fragment) {
		return new MenuHelper(fragment);
	}
}
