/*
 * Runs MV searches for the search screen and lists the resulting MVs for playback.
 * onSearchCompleted calls searchMv, which fetches one page on the calling thread, keeps it only if
 * its sequence number is still the latest, and then posts onMvSearchSuccess or onMvSearchFailed to
 * the UI thread directly, with no second fetch stage. The page counter is shared by these steps:
 * each request increments it and a failure decrements it, while lastMvResponse drives
 * hasMoreResults and the last-page marking. A tap plays the whole list from the tapped row, and
 * the adapter is released on pause and redrawn on resume.
 */
package com.zaltatro.android.netmusic.search;

import android.view.View;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.entity.MV;
import com.zaltatro.android.mv.MvOperator;
import com.zaltatro.android.netmusic.search.adapter.MvAdapter;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.framework.netmusic.search.entity.MvSearchResponse;
import com.zaltatro.framework.netmusic.search.request.MvSearchClient;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.statistics.easytrace.TraceEvents;
import com.zaltatro.framework.statistics.easytrace.entity.SearchTraceRecord;
import com.zaltatro.framework.statistics.easytrace.task.ClickTraceTask;

import java.util.ArrayList;

/**
 * MV搜索delegate
 */
public class MvSearchDelegate extends BaseSearchDelegate {

    /**
     * Taken from every response before the sequence check and read only as the total in the trace
     * record.
     */
    private long totalCount;
    
    private MvAdapter mvAdapter;// 显示列表adapter
    /**
     * Latest response whose sequence number matched; written on the search thread and read by the
     * UI runnable and hasMoreResults.
     */
    private MvSearchResponse lastMvResponse;
    
    public MvSearchDelegate(SearchMainFragment fragment) {
        super(fragment);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mvAdapter = new MvAdapter(fragment.getContext());
        // The adapter's view is bound here; a successful first page later binds the adapter itself
        // again.
        bindAdapter(mvAdapter.getAdapterView());
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.mvsearch_loadingview_main;
    }

    @Override
    protected int getErrorViewId() {
        return R.id.mvsearch_errorview_main;
    }

    @Override
    protected int getMoreViewId() {
        return R.id.mvsearch_moreview_main;
    }

    @Override
    protected int getProgressViewId() {
        return R.id.mvsearch_processview_main;
    }

    @Override
    protected int getNoResultViewId() {
        return R.id.mvsearch_noresultview_main;
    }

    @Override
    protected int getEmptyTipViewId() {
        return R.string.search_mv_empty_tip;
    }

    @Override
    protected int getListViewId() {
        return R.id.listview_mv;
    }
    
    @Override
    protected int getPageSize() {
        // Number returned to the base class as this delegate's page size.
        return 1;
    }

    protected MvAdapter getMvAdapter() {
        return mvAdapter;
    }
    
    @Override
    protected void restartSearch() {
        super.restartSearch();
    }

    @Override
    protected void onSearchCompleted(int currentSequence) {
        super.onSearchCompleted(currentSequence);

        searchMv(currentSequence);
    }

    private void searchMv(int currentSequence) {
    	System.out.println("searchMV---->");
        // Incremented before the request, so the first request of a search asks for page 1.
        page++;
        
        SearchTraceRecord eventObj = new SearchTraceRecord();
        eventObj.setSearchType(SearchTraceRecord.TYPE_MV);
        eventObj.setSource(fragment.sourceTag);

        MvSearchClient client = new MvSearchClient();
        // A blocking network call on the calling thread, passing the source path with a /MV
        // suffix.
        MvSearchResponse response = client.searchMv(fragment.keyword, page, 
                fragment.getSourcePath() + "/MV");
        totalCount = response.getTotal();

        int latestSequence;
        synchronized (searchSequence) {
            latestSequence = searchSequence;
        }

        // ensure that only response to last request will be processed,
        // out-dated responses are ignored
        if (currentSequence == latestSequence) {
            fragment.isLoading = false;
            lastMvResponse = response;
            
            // When shouldLoadMore says the total fits in the pages already loaded, the response is
            // marked last so hasMoreResults turns false.
            if (lastMvResponse.isSuccess()) {
                if (!shouldLoadMore(lastMvResponse.getTotal())) {
                    lastMvResponse.setLastPage(true);
                }
                
                eventObj.setSuccess(true);
                eventObj.setHasResult(lastMvResponse.getMvList().size() > 0);

                // isLoading was cleared above, so the success path normally runs at once on the UI
                // thread.
                if (!fragment.isLoading) {
                    onMvSearchSuccess();
                }
                
                // Success is set a second time here, to the same value.
                eventObj.setSuccess(true);
            } else {
                if (!fragment.isLoading) {
                    onMvSearchFailed();
                }
                
                eventObj.setSuccess(false);
            }

            eventObj.setTotal(totalCount);
            this.logSearchEvent(eventObj);

            setLoadingState(false);
        }
    }

    /**
     * Runs on the UI thread and uses lastMvResponse as it stands at that moment; a newer search
     * that failed has replaced it with its own answer, whose error shows instead.
     */
    private void onMvSearchSuccess() {
        Logger.info("search", "网络搜索MV成功");

        fragment.runOnUITread(new Runnable() {
            @Override
            public void run() {
                // A newer failed search may have replaced lastMvResponse before this runs, and
                // then nothing is drawn.
                if (!lastMvResponse.isSuccess()) {
                    return;
                }

                hideProgress();
                // A first page clears the previous MVs and shows the shared-song header items or
                // the search hint before the new rows.
                if (page == 1) {
                    mvAdapter.clearResults();
                    
                    if (isSharedListAvailable()) {
                        sharedSongs.addAll(lastMvResponse.getHeaderItems());
                        fragment.showSharedSongs(sharedSongs);
                    } else if (fragment.resultContainer.getVisibility() == View.GONE) {
                        showSearchHint();
                    }
                }
                
                ArrayList<MV> mvResults = lastMvResponse.getMvList();
                
                // An empty first page shows the empty view; an empty later page marks the response
                // as last and shows a no-more tip.
                if (mvResults.size() == 0) {
                    if (page == 1) {
                        showEmptyView();
                    } else {
                        lastMvResponse.setLastPage(true);
                        tipView.setText(R.string.no_more);

                        showNoResultView();
                        getMvAdapter().notifyDataSetChanged();
                        updateFooter();
                    }
                } else {
                    mvAdapter.setResults(mvResults);
                    
                    System.out.println("sPage == " + page);
                    

                    if (page == 1) {
                        // With a total of 3 and a PAGE_SIZE of 1, the first page shows the footer
                        // and the more view because 3 > 1.
                        if (lastMvResponse.getTotal() > PAGE_SIZE) {
                            showFooter();
                            showMoreView();
                        }

                        updatePageCount(lastMvResponse.getTotal());
                        bindAdapter(mvAdapter);
                    } else if (lastMvResponse.getTotal() > page * PAGE_SIZE) {
                        showFooter();
                        showMoreView();
                    } else {
                        hideFooter();
                    }
                    getMvAdapter().notifyDataSetChanged();
                    updateFooter();
                }
                
                fragment.refreshView();
            }
        });
    }

    /**
     * MV搜索失败
     */
    private void onMvSearchFailed() {
        Logger.info("search", "网络搜索MV失败");
        // Undoes the increment from searchMv. As in the lyric search, a failure on a later page
        // shows the more view under the pages shown, and only a failed first page the error view.
        page--;

        fragment.runOnUITread(new Runnable() {
            @Override
            public void run() {
                // page has already been decremented, so a value above 0 means earlier pages remain
                // and only the more view is shown; the view is refreshed in both cases.
                if (page > 0) {
                    showMoreView();
                } else {
                    showErrorView(); // 搜索失败，显示错误
                }
                fragment.refreshView();
            }
        });

    }
    
    @Override
    protected void onRetry() {
        super.onRetry();
        
        if (!FileUtil.isNetworkAvailable(fragment.getContext()
                .getApplicationContext())) {
            fragment.showToast(R.string.error_string_no_available_network);
        } else if (!AppSettings.isOnlineMode()) {
            FileUtil.showOfflineDialog(fragment.getContext());
        } else {
            // A restricted network hides the progress and shows a toast instead of restarting the
            // search.
            if (NetworkUtil.isNetworkRestricted(fragment.getContext())) {
                hideProgress();
                fragment.showToast(R.string.no_net);
            } else {
            	System.out.println("sPage == " + page);
                showLoadingView();

                fragment.sourceTag = 0;
                setLoadingState(true);
                restartSearch();
            }
        }
    }

    @Override
    protected void onItemClick(ListView listView, View view, int position, long id) {
        super.onItemClick(listView, view, position, id);
        
        // MV playback always needs both network and online mode; there is no local fallback as in
        // the lyric list.
        if (!FileUtil.isNetworkAvailable(fragment.getContext())) {
            fragment.showToast(R.string.error_string_no_available_network);

            return;
        }

        if (!AppSettings.isOnlineMode()) {
            FileUtil
                    .showOfflineDialog(fragment.getContext());

            return;
        }

        // The click is traced before the bounds check, so taps on header or footer rows are traced
        // too.
        BackgroundServiceUtil.trace(new ClickTraceTask(fragment.getContext(), TraceEvents.MV_CLICK
                .withSource(fragment.getSourcePath() +
                        "/MV")));
        int listSize = mvAdapter.getCount();
        // Positions are shifted by the header count; anything outside the adapter's items is
        // ignored.
        if ((position - this.listView.getHeaderViewsCount()) < 0
                || (position - this.listView.getHeaderViewsCount()) >= listSize) {
            return;
        }
        MV mv = mvAdapter.getMvList().get(position - this.listView.getHeaderViewsCount());
        if (mv != null) {
            ArrayList<MV> dMvList = mvAdapter.getMvList();
            
            MvOperator mvOperator = new MvOperator(
                    fragment);
            // The player receives the adapter's full MV list and the tapped index, so it can
            // continue through the other results.
            mvOperator.playMvList(dMvList, fragment
                    .getSourcePath() + "/MV", position - listView.getHeaderViewsCount());

        }
    }

    @Override
    protected boolean hasMoreResults() {
        // False before any response arrives; afterwards it follows the last-page flag set by
        // searchMv or onMvSearchSuccess.
        return lastMvResponse != null ? !lastMvResponse.isLastPage() : false;
    }

    @Override
    protected boolean supportsLoadMore() {
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if (mvAdapter != null) {
            // Redraws the list on resume after onPause has called release on the adapter.
            mvAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        if (mvAdapter != null) {
            mvAdapter.release();
        }
    }

}
