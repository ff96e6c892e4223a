package com.zaltatro.android.netmusic.bills;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.delegate.ListDelegate;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.netmusic.bills.adapter.BillsSongAdapter;
import com.zaltatro.common.network.RequestTiming;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.netmusic.bills.entity.NetSongResponse;

import java.util.Arrays;

/**
 * Base of the paged online song lists. loadData() loads the first page in place of the list;
 * scrolling to the end loads the next page behind it while supportsPaging() is true. Pages are
 * requested on the work looper through requestSongPage; a failed first page (an exception or no
 * answer) shows the retry view through showLoading(), a first page without songs showEmpty().
 * A tapped row plays the list from that song through playSongs.
 */
public abstract class AbsNetSongListFragment extends DelegateFragment implements ListDelegate.Callback {

	/** requestSongPage's requestType: the first page, replacing the list. */
	protected static final int REQUEST_FIRST = 0;
	/** requestSongPage's requestType: the next page, appended. */
	protected static final int REQUEST_MORE = 1;

	protected String title;

	protected BillsSongAdapter adapter;

	private boolean autoLoad = true;
	private boolean headerEnabled = false;
	private View headerView;

	private Handler workHandler;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	private int page = 0;
	private boolean loading = false;
	private boolean noMore = false;
	private int songCount = 0;

	protected abstract NetSongResponse requestSongPage(int requestType, int page) throws Exception;

	protected abstract boolean playSongs(KGSong[] songs);

	/** Returns true when it has handled the tap itself. */
	protected boolean clearCurrentSong(KGSong[] songs, int playPos) {
		return false;
	}

	protected boolean supportsPaging() {
		return false;
	}

	/** The list's header, built during onActivityCreated when setHeaderEnabled(true) was called. */
	protected View getHeaderView() {
		return null;
	}

	protected abstract void showLoading();

	protected abstract void showList();

	protected abstract void showEmpty();

	/** The timing of the last request, logged after each page. */
	protected RequestTiming getRequestTiming() {
		return null;
	}

	public void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	public void setHeaderEnabled(boolean headerEnabled) {
		this.headerEnabled = headerEnabled;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		enableListDelegate(this);
		enableEditModeDelegate();
		if (headerEnabled) {
			headerView = getHeaderView();
		}
		if (autoLoad) {
			initListView();
			loadData();
		}
	}

	/** Binds the list (android.R.id.list), its header, adapter and paging. */
	public void initListView() {
		initDelegates();
		ListView listView = getListDelegate().getListView();
		if (headerView != null && listView.getHeaderViewsCount() == 0) {
			listView.addHeaderView(headerView);
		}
		adapter = new BillsSongAdapter(getContext());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (page > 0 && supportsPaging() && !loading && !noMore
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadPage(REQUEST_MORE);
				}
			}
		});
	}

	/** Loads the first page again, in place of the list. */
	public void loadData() {
		loadPage(REQUEST_FIRST);
	}

	/** Lets paging go on after the end of the list or a failed page. */
	public void resetLoadState() {
		noMore = false;
	}

	public void setSongCount(int count) {
		songCount = count;
	}

	private void loadPage(final int requestType) {
		// a first page (refresh, the radio's next batch) queues behind a load in flight, a next page is dropped
		if (loading && requestType == REQUEST_MORE) {
			return;
		}
		loading = true;
		final int nextPage = requestType == REQUEST_FIRST ? 1 : page + 1;
		final int listed = adapter.getCount();
		if (workHandler == null) {
			workHandler = new Handler(getWorkLooper());
		}
		workHandler.post(new Runnable() {
			public void run() {
				NetSongResponse response = null;
				try {
					response = requestSongPage(requestType, nextPage);
				} catch (Exception e) {
					Logger.debug("AbsNetSongListFragment", "page " + nextPage + " failed: " + e);
				}
				final NetSongResponse result = response;
				uiHandler.post(new Runnable() {
					public void run() {
						onPageLoaded(requestType, nextPage, listed, result);
					}
				});
			}
		});
	}

	private void onPageLoaded(int requestType, int loadedPage, int listed, NetSongResponse response) {
		loading = false;
		// a next page asked for behind a list that was replaced meanwhile (the radio's grown queue) no longer follows it
		if (!isAlive() || adapter == null || requestType == REQUEST_MORE && adapter.getCount() != listed) {
			return;
		}
		if (getRequestTiming() != null) {
			Logger.debug("AbsNetSongListFragment", "request: " + getRequestTiming());
		}
		if (response == null) {
			noMore = true;
			if (requestType == REQUEST_FIRST) {
				showLoading();
			}
		} else if (response.getSongs() == null || response.getSongs().isEmpty()) {
			noMore = true;
			if (requestType == REQUEST_FIRST) {
				adapter.setSongs(null);
				adapter.notifyDataSetChanged();
				showEmpty();
			}
		} else {
			if (requestType == REQUEST_FIRST) {
				adapter.setSongs(null);
			}
			adapter.addSongs(response.getSongs());
			page = loadedPage;
			noMore = !supportsPaging();
			setSongCount(adapter.getCount());
			adapter.notifyDataSetChanged();
			showList();
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		int pos = position - listView.getHeaderViewsCount();
		if (pos < 0 || pos >= adapter.getCount()) {
			return;
		}
		KGSong[] songs = adapter.getSongs();
		if (clearCurrentSong(songs, pos)) {
			return;
		}
		playSongs(Arrays.copyOfRange(songs, pos, songs.length));
	}
}
