package com.zaltatro.android.netmusic.bills;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.widget.PullDownHeadListView;
import com.zaltatro.android.netmusic.bills.adapter.BillsSongAdapter;
import com.zaltatro.common.network.RequestTiming;
import com.zaltatro.framework.netmusic.bills.entity.BillsResult;
import com.zaltatro.framework.netmusic.bills.entity.NetSongResponse;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.util.Arrays;
import java.util.List;

/**
 * A song list of the music service shown whole (an album): the paged base loads it once through
 * fetchAlbumData, under a header (createHeaderView) and a title bar with a share button (shareAlbum).
 * A tapped row plays the list from that song, or pauses / resumes it when it is the one playing;
 * the bottom button adds the whole list to the play queue (addAllSongs).
 */
public abstract class AbstractNetSongPullListFragment extends AbsNetSongListFragment {

	protected String path;
	protected String imageUrl;
	protected String singerName;
	protected String description;
	protected String titleClass;
	protected int albumId;
	protected int singerId;
	protected int selectedPlaylistId;
	/** The song last tapped in the list. */
	protected KGSong currentSong;
	/** The songs of the list, in its order. */
	protected final SongQueue playQueue = new SongQueue();

	private final KGPullListDelegate pullListDelegate = new KGPullListDelegate();

	/** The songs of the list. */
	public class SongQueue {
		public KGSong[] getSongArray() {
			return adapter != null ? adapter.getSongs() : new KGSong[0];
		}

		public List<KGSong> getList() {
			return Arrays.asList(getSongArray());
		}
	}

	public class KGPullListDelegate {
		public PullDownHeadListView getListView() {
			return (PullDownHeadListView) getListDelegate().getListView();
		}
	}

	protected abstract BillsResult fetchAlbumData() throws Exception;

	/** The timing of the last fetch. */
	protected abstract RequestTiming getSongList();

	/** Called once the songs are shown. */
	protected void playCachedSongs() {
	}

	protected boolean showHeader() {
		return false;
	}

	protected boolean canSelectItem(int position) {
		return true;
	}

	protected boolean isShareButtonShown() {
		return false;
	}

	protected View createHeaderView() {
		return null;
	}

	protected void shareAlbum(View v) {
	}

	public void addAllSongs() {
	}

	public void onPlaylistChanged(int playlistId) {
	}

	public boolean canAddToPlaylist() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.net_song_pull_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		enableTitleDelegate();
		setHeaderEnabled(showHeader());
		setAutoLoad(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
		getTitleDelegate().setTitle(title);
		getTitleDelegate().setOnShareClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareAlbum(v);
			}
		});
		findViewById(R.id.net_song_retry_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reloadData();
			}
		});
		findViewById(R.id.net_song_add_all).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addAllSongs();
			}
		});
		// the subclass ends its own setup (fields the fetch reads) before the first load
		new Handler().post(new Runnable() {
			public void run() {
				if (isAlive()) {
					loadData();
				}
			}
		});
	}

	@Override
	protected NetSongResponse requestSongPage(int requestType, int page) throws Exception {
		return fetchAlbumData();
	}

	@Override
	protected RequestTiming getRequestTiming() {
		return getSongList();
	}

	@Override
	protected View getHeaderView() {
		return createHeaderView();
	}

	@Override
	protected boolean clearCurrentSong(KGSong[] songs, int playPos) {
		if (canSelectItem(playPos)) {
			if (PlaybackServiceUtil.comparePlaySongAndInputSong(songs[playPos])) {
				if (PlaybackServiceUtil.isPlaying()) {
					PlaybackServiceUtil.pause();
				} else {
					PlaybackServiceUtil.play();
				}
			} else {
				PlaybackServiceUtil.playAll(getApplicationContext(), songs, playPos, -3L);
			}
			currentSong = songs[playPos];
		}
		return true;
	}

	@Override
	protected boolean playSongs(KGSong[] songs) {
		PlaybackServiceUtil.playAll(getApplicationContext(), songs, 0, -3L);
		return true;
	}

	@Override
	protected void showLoading() {
		showState(R.id.net_song_retry);
	}

	@Override
	protected void showList() {
		showState(android.R.id.list);
		playCachedSongs();
	}

	@Override
	protected void showEmpty() {
		showState(R.id.net_song_empty);
	}

	private void showState(int shown) {
		int[] states = { android.R.id.list, R.id.net_song_loading, R.id.net_song_retry, R.id.net_song_empty };
		for (int id : states) {
			findViewById(id).setVisibility(id == shown ? View.VISIBLE : View.GONE);
		}
	}

	public KGPullListDelegate getKGPullListDelegate() {
		return pullListDelegate;
	}

	public BillsSongAdapter getSongAdapter() {
		return adapter;
	}

	/** Plays the whole list from position (the first song when there is none). */
	public void playAllFromPosition(int position, View v) {
		KGSong[] songs = playQueue.getSongArray();
		if (songs.length > 0) {
			PlaybackServiceUtil.playAll(getApplicationContext(), songs, Math.max(0, position), -3L);
		}
	}

	/** Loads the list again from the service. */
	public void reloadData() {
		showState(R.id.net_song_loading);
		resetLoadState();
		loadData();
	}

	public void refreshList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
