/*
 * Runs the songs tab on top of BaseSearchDelegate. onSearchCompleted fetches the next page in one
 * blocking call and drops it if a newer search has started since. Otherwise it records a trace
 * event and hands a good page to onSongSearchSuccess, which updates the adapter, correction line,
 * shared songs and footer on the UI thread. page counts the pages fetched and is rolled back when
 * a fetch fails. A tapped row either toggles the current song or starts playing every playable row
 * from the tapped one.
 */
package com.zaltatro.android.netmusic.search;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.utils.SongActionUtil;
import com.zaltatro.android.netmusic.search.adapter.SongAdapter;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.netmusic.search.entity.SongSearchResponse;
import com.zaltatro.framework.netmusic.search.request.SongSearchClient;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.statistics.easytrace.entity.SearchTraceRecord;

import java.util.ArrayList;

/**
 * The songs tab: pages of SongSearchClient (a first page asks for a correction and starts with its
 * title row); a tap plays the song with all the listed songs queued, or pauses/resumes it.
 */
public class SongSearchDelegate extends BaseSearchDelegate {

    private SongAdapter adapter;
    /**
     * The newest accepted page; hasMoreResults reads its last-page flag and gives false before any
     * page has arrived.
     */
    private SongSearchResponse lastResponse;
    private TextView correctionView;

    public SongSearchDelegate(SearchMainFragment fragment) {
        super(fragment);
    }

    @Override
    protected void initViews() {
        super.initViews();
        adapter = new SongAdapter(fragment.getContext());
        bindAdapter(adapter);
        correctionView = (TextView) fragment.findViewById(R.id.songsearch_correction);
        // The correction word is kept as the view's tag, so a tap searches for it; a null tag
        // reaches search() as empty and is refused.
        correctionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.search((String) v.getTag());
            }
        });
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.songsearch_loadingview_main;
    }

    @Override
    protected int getErrorViewId() {
        return R.id.songsearch_errorview_main;
    }

    @Override
    protected int getMoreViewId() {
        return R.id.songsearch_moreview_main;
    }

    @Override
    protected int getProgressViewId() {
        return R.id.songsearch_processview_main;
    }

    @Override
    protected int getNoResultViewId() {
        return R.id.songsearch_noresultview_main;
    }

    @Override
    protected int getEmptyTipViewId() {
        return R.string.search_empty_tip;
    }

    @Override
    protected int getListViewId() {
        return R.id.songsearch_listview_main;
    }

    @Override
    protected boolean hasMoreResults() {
        return lastResponse != null ? !lastResponse.isLastPage() : false;
    }

    @Override
    protected boolean supportsLoadMore() {
        return true;
    }

    @Override
    protected void onSearchCompleted(int currentSequence) {
        super.onSearchCompleted(currentSequence);
        // page rises before the request, and page == 1 asks for the first-page extras. A failure
        // lowers it again, so after a failed page 3 the next try asks for page 3 again.
        page++;
        SongSearchResponse response = new SongSearchClient(fragment.getActivity()).searchSong(fragment.keyword, page,
                fragment.getSourcePath() + "/单曲", page == 1);
        int latestSequence;
        // The sequence is read under the lock after the blocking request returns. If another
        // search has moved it on, this answer is stale and is dropped before isLoading, the
        // adapter or the trace are touched.
        synchronized (searchSequence) {
            latestSequence = searchSequence;
        }
        if (currentSequence != latestSequence) {
            return;
        }
        fragment.isLoading = false;
        lastResponse = response;
        SearchTraceRecord eventObj = new SearchTraceRecord();
        eventObj.setSearchType(SearchTraceRecord.TYPE_SONG);
        eventObj.setSource(fragment.sourceTag);
        eventObj.setTotal(response.getTotal());
        if (response.isSuccess() && response.getSongs() != null) {
            // When shouldLoadMore finds no further pages for this total, the page is marked last
            // so that hasMoreResults gives false.
            if (!shouldLoadMore(response.getTotal())) {
                response.setLastPage(true);
            }
            eventObj.setSuccess(true);
            eventObj.setHasResult(response.getSongs().size() > 0);
            onSongSearchSuccess(response);
        } else {
            page--;
            fragment.runOnUITread(new Runnable() {
                @Override
                public void run() {
                    showErrorView();
                }
            });
        }
        // The trace is logged on both success and failure, and the loading state is cleared in
        // both cases.
        logSearchEvent(eventObj);
        setLoadingState(false);
    }

    private void onSongSearchSuccess(final SongSearchResponse response) {
        fragment.runOnUITread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // Only page 1 clears the old rows, resets the correction line and adds header
                // items to the shared songs; later pages are appended.
                if (page == 1) {
                    adapter.clearResults();
                    String correction = response.getCorrection();
                    correctionView.setTag(correction);
                    correctionView.setText(correction != null ? correctionView.getContext().getString(R.string.search_correction, correction) : "");
                    correctionView.setVisibility(correction != null ? View.VISIBLE : View.GONE);
                    if (isSharedListAvailable()) {
                        sharedSongs.addAll(response.getHeaderItems());
                        fragment.showSharedSongs(sharedSongs);
                    }
                }
                ArrayList<KGSong> songs = response.getSongs();
                // An empty first page shows the empty view. An empty later page instead marks the
                // response last and shows the no-more tip.
                if (songs.size() == 0) {
                    if (page == 1) {
                        showEmptyView();
                    } else {
                        response.setLastPage(true);
                        tipView.setText(R.string.no_more);
                        showNoResultView();
                    }
                } else {
                    adapter.setResults(songs);
                    if (page == 1) {
                        updatePageCount(response.getTotal());
                    }
                    // The footer depends on the total. With a total of 45 and a PAGE_SIZE of 20,
                    // page 2 covers 40 so the more view shows, while page 3 covers 60 so the
                    // footer is hidden.
                    if (response.getTotal() > page * PAGE_SIZE) {
                        showMoreView();
                    } else {
                        hideFooter();
                    }
                }
                adapter.notifyDataSetChanged();
                updateFooter();
                fragment.refreshView();
            }
        });
    }

    @Override
    protected void onRetry() {
        super.onRetry();
        showLoadingView();
        setLoadingState(true);
        restartSearch();
    }

    @Override
    protected void onItemClick(ListView listView, View view, int position, long id) {
        super.onItemClick(listView, view, position, id);
        // The adapter index is the list position minus the header rows, so with one header,
        // position 0 gives -1. Taps on headers or the footer fall out of range and are ignored.
        int itemPosition = position - listView.getHeaderViewsCount();
        if (itemPosition < 0 || itemPosition >= adapter.getCount()) {
            return;
        }
        KGSong song = adapter.getItem(itemPosition);
        // Title rows cannot be played.
        if (song.getItemType() == SongAdapter.ITEM_TITLE) {
            return;
        }
        // In offline mode a tap is blocked only when the song is not the current one and has no
        // local file at the play quality, where an id of -1 means none; the offline dialog is
        // shown instead.
        if (!AppSettings.isOnlineMode() && !PlaybackServiceUtil.comparePlaySongAndInputSong(song)
                && LocalMusicDao.getLocalFileId(song, SongActionUtil.getPlayQuality(fragment.getContext())) == -1) {
            FileUtil.showOfflineDialog(fragment.getContext());
            return;
        }
        // The current song is paused or resumed rather than started again.
        if (PlaybackServiceUtil.comparePlaySongAndInputSong(song)) {
            if (PlaybackServiceUtil.isPlaying()) {
                PlaybackServiceUtil.pause();
            } else {
                PlaybackServiceUtil.play();
            }
        } else {
            // The tapped song is located by identity among the playable songs, because title rows
            // are left out of that array. If a title sits at 0, the song tapped at adapter index 3
            // plays as index 2 and is reported as position 3.
            KGSong[] songs = adapter.getPlayableSongs();
            for (int i = 0; i < songs.length; i++) {
                if (songs[i] == song) {
                    PlaybackServiceUtil.playAll(fragment.getContext(), songs, i, -3L);
                    fragment.reportAction(1, song.getDisplayName(), i + 1, 1);
                }
            }
        }
        // Redraws the rows so the play mark moves to the new current song.
        adapter.notifyDataSetChanged();
    }
}
