package com.zaltatro.android.netmusic.discovery;

import android.os.Bundle;

import com.zaltatro.android.R;
import com.zaltatro.android.netmusic.bills.AbstractNetSongPullListFragment;
import com.zaltatro.common.network.RequestTiming;
import com.zaltatro.framework.bills.manager.BillsManager;
import com.zaltatro.framework.netmusic.bills.entity.BillsResult;
import com.zaltatro.framework.netmusic.bills.entity.NetSongResponse;
import com.zaltatro.framework.netmusic.bills.protocol.SingerProtocol;

/**
 * Discovery's new songs (新歌首发 > 更多): the service's songs, newest first, on the paged song-list base;
 * scrolling to the end loads the next page, a tapped row plays the list from that song.
 */
public class DiscoveryNewSongFragment extends AbstractNetSongPullListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		title = getString(R.string.discovery_rec_song);
		super.onActivityCreated(savedInstanceState);
		getTitleDelegate().setMenuVisible(false);
	}

	@Override
	protected NetSongResponse requestSongPage(int requestType, int page) throws Exception {
		SingerProtocol.SongResult songs = SingerProtocol.getNewSongs(page, getSourcePath());
		BillsResult result = new BillsResult();
		result.setSongs(songs.songs);
		result.setTotal(songs.total);
		return songs.success ? result : null;
	}

	@Override
	protected boolean supportsPaging() {
		return true;
	}

	/** Not called: requestSongPage loads the pages. */
	@Override
	protected BillsResult fetchAlbumData() {
		return null;
	}

	@Override
	protected RequestTiming getSongList() {
		return null;
	}

	@Override
	public void addAllSongs() {
		BillsManager.getInstance().playAlbum(null, 0, title, 0, getContext(), getSongAdapter().getSongs());
	}
}
