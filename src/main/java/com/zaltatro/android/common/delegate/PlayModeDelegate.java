/*
 * Binds a play-all view to the hosting fragment's list. Each click collects the adapter's songs
 * and starts them as one cycling list from index 0.
 */
package com.zaltatro.android.common.delegate;

import android.view.View;
import android.widget.ListAdapter;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.util.ArrayList;

/**
 * The "play all" of a screen's song list: plays every song of the list, repeating the list.
 */
public class PlayModeDelegate {

	private final DelegateFragment mFragment;

	public PlayModeDelegate(DelegateFragment fragment) {
		mFragment = fragment;
	}

	public void bindPlayAllView(View view, String sourcePath) {
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<KGSong> songs = new ArrayList<KGSong>();
				ListAdapter adapter = mFragment.getListDelegate().getListView().getAdapter();
				// The adapter is read afresh at each click, and a null adapter counts as empty.
				// Items that are not KGSong are skipped.
				for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
					if (adapter.getItem(i) instanceof KGSong) {
						songs.add((KGSong) adapter.getItem(i));
					}
				}
				// An empty result shows a toast instead of starting playback.
				if (songs.isEmpty()) {
					mFragment.showToast(R.string.play_no_songs);
				} else {
					PlaybackServiceUtil.playAllWithCycle(mFragment.getApplicationContext(),
							songs.toArray(new KGSong[songs.size()]), 0, -3L);
				}
			}
		});
	}
}
