/*
 * Shows a list of playlists in one of two modes, hot (1) or newest (2), and plays a playlist's
 * songs. load sets the title, fetches the rows on the fragment's work looper and hands them back
 * to the UI thread, where they reach the adapter only if the fragment is still alive and the fetch
 * succeeded. The menu button calls load with the other mode, and mode changes only once that load
 * succeeds. playSpecial is static so it can be used with any DelegateFragment: it fetches a
 * playlist's songs the same way, then plays them from the first song or from one the user picks in
 * a dialog.
 */
package com.zaltatro.android.netmusic.discovery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.netmusic.discovery.adapter.DiscoverySpecialAdapter;
import com.zaltatro.android.netmusic.discovery.entity.SpecialItem;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.util.ArrayList;

/**
 * The playlist rows: the hot playlists with their play counts, or (mode 2) the newest with their
 * publish times; the title bar's menu button switches between the two.
 */
public class DiscoverySpecialFragment extends DelegateFragment implements DiscoverySpecialAdapter.SpecialItemListener {

	private DiscoverySpecialAdapter adapter;

	private ImageLoader imageLoader;

	/**
	 * 1 is the hot list and 2 the newest; it is only assigned after a successful load.
	 */
	private int mode = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.discovery_special_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		enableTitleDelegate();
		initDelegates();
		Button menu = (Button) view.findViewById(R.id.common_title_bar_btn_menu);
		menu.setText(R.string.discovery_special_switch);
		getTitleDelegate().setMenuVisible(true);
		menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 3 - mode flips 1 to 2 and 2 to 1, so repeated taps before a load finishes keep
				// asking for the same mode.
				load(3 - mode);
			}
		});
		// Built before the adapter, which draws its images with it, and stopped in onDestroyView.
		imageLoader = new ImageLoader(getActivity(), Constants.IMAGE_CACHE_DIR);
		adapter = new DiscoverySpecialAdapter(getActivity(), this, imageLoader);
		((ListView) view.findViewById(android.R.id.list)).setAdapter(adapter);
		load(mode);
	}

	@Override
	public void onDestroyView() {
		imageLoader.stop();
		super.onDestroyView();
	}

	private void load(final int newMode) {
		// The title switches at once, before the rows arrive.
		getTitleDelegate().setTitle(newMode == 2 ? R.string.discovery_special_new : R.string.discovery_special_hot);
		new Handler(getWorkLooper()).post(new Runnable() {
			public void run() {
				// Runs off the UI thread; a null result means the fetch failed.
				final ArrayList<SpecialItem> items = DiscoveryProtocol.getSpecials(newMode == 2 ? "new" : "hot");
				runOnUITread(new Runnable() {
					public void run() {
						// The view may have been destroyed during the fetch, so nothing is touched
						// then.
						if (!isAlive()) {
							return;
						}
						if (items == null) {
							showToast(R.string.discovery_load_failed);
							return;
						}
						// Mode, adapter mode and rows change together only on success, so a failed
						// switch keeps the old list and mode.
						mode = newMode;
						adapter.setMode(mode);
						adapter.setMusicList(items);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	public void onItemPlay(View v, SpecialItem item) {
		// Passes false, so playback starts at the first song.
		playSpecial(this, item.specialId, false);
	}

	/** More of a playlist: its songs, to play it from the one chosen. */
	public void onItemMore(SpecialItem item) {
		playSpecial(this, item.specialId, true);
	}

	/** Loads the playlist's songs and plays them, from the first or (choose) from one picked in a list. */
	static void playSpecial(final DelegateFragment fragment, final int specialId, final boolean choose) {
		// The string is read on the calling thread, before the work is posted.
		final String source = fragment.getString(R.string.discovery);
		new Handler(fragment.getWorkLooper()).post(new Runnable() {
			public void run() {
				final KGSong[] songs = DiscoveryProtocol.getSpecialSongs(specialId, source);
				fragment.runOnUITread(new Runnable() {
					public void run() {
						if (!fragment.isAlive()) {
							return;
						}
						// An empty song list is treated as a failed load.
						if (songs == null || songs.length == 0) {
							fragment.showToast(R.string.discovery_load_failed);
						} else if (!choose) {
							PlaybackServiceUtil.playAll(fragment.getActivity(), songs, 0, specialId);
						} else {
							// names follows the order of songs, so the dialog's which index
							// selects the matching song.
							String[] names = new String[songs.length];
							for (int i = 0; i < songs.length; i++) {
								names[i] = songs[i].getDisplayName();
							}
							new AlertDialog.Builder(fragment.getActivity()).setItems(names, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									PlaybackServiceUtil.playAll(fragment.getActivity(), songs, which, specialId);
								}
							}).show();
						}
					}
				});
			}
		});
	}
}
