/*
 * Lists new albums in SingerAlbumAdapter rows, one page at a time. load computes the next page
 * from the rows already held, fetches it on the work looper and, on the UI thread, appends the
 * albums and stores the service's total. The scroll listener calls load again when the last row
 * shows, no load is running and fewer rows than total are held; loading and total are read and
 * written only on the UI thread.
 */
package com.zaltatro.android.netmusic.discovery;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.netmusic.bills.adapter.SingerAlbumAdapter;
import com.zaltatro.framework.netmusic.bills.protocol.SingerProtocol;

/**
 * Discovery's new albums (新碟上架 > 更多): the service's albums, by their newest song, in the singer
 * page's album rows; scrolling to the end loads the next page, a tapped album opens its page.
 */
public class DiscoveryNewAlbumFragment extends DelegateFragment {

	private SingerAlbumAdapter adapter;

	/** The service's count of albums; the list pages on while it holds fewer. */
	private int total = 0;

	/**
	 * Guards against a second load while one is running.
	 */
	private boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.discovery_special_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle(R.string.discovery_rec_album);
		getTitleDelegate().setMenuVisible(false);
		adapter = new SingerAlbumAdapter(this);
		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// E.g. 20 rows held, total 45, first visible 12 and 8 visible: 12 + 8 reaches 20
				// and the next page loads. Before the first answer total is 0, so scrolling loads
				// nothing.
				if (!loading && adapter.getCount() < total && firstVisibleItem + visibleItemCount >= totalItemCount) {
					load();
				}
			}
		});
		load();
	}

	@Override
	public void onDestroyView() {
		adapter.getImageLoader().stop();
		super.onDestroyView();
	}

	private void load() {
		loading = true;
		// The page is 1-based, e.g. with a page size of 20 and 40 rows held, page 3 is requested.
		final int page = adapter.getCount() / SingerProtocol.PAGE_SIZE + 1;
		new Handler(getWorkLooper()).post(new Runnable() {
			public void run() {
				SingerProtocol.AlbumResult answer = null;
				try {
					answer = SingerProtocol.getNewAlbums(page);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final SingerProtocol.AlbumResult result = answer;
				runOnUITread(new Runnable() {
					public void run() {
						// Cleared before the isAlive check, so the flag never stays set.
						loading = false;
						if (!isAlive()) {
							return;
						}
						if (result == null || !result.success) {
							// paging stops at a failed page
							total = adapter.getCount();
							showToast(R.string.discovery_load_failed);
							return;
						}
						// Each answer refreshes total, so a changed count on the service moves the
						// paging end.
						total = result.total;
						adapter.addData(result.albums);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}
}
