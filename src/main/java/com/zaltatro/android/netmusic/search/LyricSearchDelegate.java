/*
 * Runs lyric searches for the search screen and lists the matching songs with lyric snippets, row
 * menu actions and tap-to-play. When the base class reports a search done, requestLyricSearch
 * fetches one page on the calling thread and keeps it only if its sequence number is still the
 * latest. It then starts a LyricFetchThread that queues a LyricDownloadTask for each song hash not
 * yet in LyricCache and runs them one at a time. When that pool drains, resultHandler triggers
 * onLyricSearchSuccess, which builds Song4LyricSearch rows from lastResponse, attaches cached
 * lyrics by hash and updates the footer, more, empty and no-result views. The page counter is
 * shared across these steps: each request increments it, page 1 clears the lyric cache, and a
 * failure decrements it.
 */
package com.zaltatro.android.netmusic.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.constant.ArrayConstants;
import com.zaltatro.android.common.entity.KGMusic;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.Song4LyricSearch;
import com.zaltatro.android.common.listener.SongMenuListener;
import com.zaltatro.android.common.utils.AnimationUtil;
import com.zaltatro.android.common.utils.SongActionUtil;
import com.zaltatro.android.common.utils.SongListHelper;
import com.zaltatro.android.mv.MvOperator;
import com.zaltatro.android.netmusic.search.adapter.LyricAdapter;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.entity.SongQuality;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.netmusic.search.entity.LyricSearchResponse;
import com.zaltatro.framework.netmusic.search.request.LyricSearchClient;
import com.zaltatro.framework.service.PlaySourceKey;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.share.entity.ShareSong;
import com.zaltatro.framework.share.util.ShareUtil;
import com.zaltatro.framework.statistics.easytrace.entity.SearchTraceRecord;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 歌词搜索delegate
 *
 */
public class LyricSearchDelegate extends BaseSearchDelegate {

    private static final String logTag = LyricSearchDelegate.class.getSimpleName();
    /**
     * Replaced on each successful UI update by parseLyricInfos, so it holds only the rows of the
     * latest page and is null when that page was empty.
     */
    private ArrayList<Song4LyricSearch> searchResults = new ArrayList<Song4LyricSearch>(0);

    /**
     * Latest response whose sequence number matched; written on the search thread in
     * requestLyricSearch and read by hasMoreResults and by the UI runnable in
     * onLyricSearchSuccess.
     */
    private LyricSearchResponse lastResponse;
    private LyricSearchResponse emptyResponse = new LyricSearchResponse();
    
    private LyricAdapter adapter;
    /**
     * Both are filled in initViews and passed to every LyricDownloadTask, so they stay 0 if a
     * fetch starts before initViews has run.
     */
    private int coverSize;
    private int paddingPx;
    

    public LyricSearchDelegate(SearchMainFragment caller) {
        super(caller);
    }

    @Override
    protected void initViews() {
        super.initViews();

        listView.setOnItemLongClickListener(itemLongClickListener);
        
        // The adapter reports its own row actions through onReportAction with action code 6; the
        // menu listener below uses 3, 4, 2 and 5, and a tap to play uses 1.
        adapter = new LyricAdapter(fragment, null,
                SongListHelper.createClickHelper(fragment), SongListHelper.createMenuHelper(fragment), listView, null, null, null,
                menuListener) {
            @Override
            public void onReportAction(String hash, int index) {

                fragment.reportAction(6, hash, index, 1);

            }

        };
        // Read once here from the adapter so the background download tasks get plain ints instead
        // of touching the adapter off the UI thread.
        coverSize = adapter.getCoverSize();
        paddingPx = FileUtil.dip2px(fragment.getActivity(), 13.0F);

    }

    /**
     * Subtracts the header count so the position indexes the adapter, and returns true so the long
     * press counts as handled.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            removeSongAt(position - listView.getHeaderViewsCount());
            return true;
        }

    };

    private void removeSongAt(int pos) {
        int listCount = adapter.getCount();

        // A position equal to the item count is one past the last item, so it is skipped; any
        // other position is looked up and removed only if an item is there.
        if (pos != listCount) {
            KGSong rmSong = (KGSong) adapter.getItem(pos);

            if (rmSong != null) {
                adapter.removeItem(pos);
            }
        }
    }


    /**
     * Each branch reads the item at the adapter position it was given, performs the action and
     * reports it; a break taken early leaves the switch without reporting.
     */
    private SongMenuListener menuListener = new SongMenuListener() {

        @Override
        public void onMenuItemClick(MenuItem item, int position, final View v) {
            if (adapter != null) {
                switch (item.getItemId()) {
                    // Under this id the song is added to a playlist with -1L as the target, and
                    // the action is reported with code 3.
                    case R.id.songs_batch_download:

                        KGSong playlistSong = (KGSong) adapter.getItem(position);
                        SongActionUtil.addToPlaylist(fragment.getContext(), playlistSong, -1L);
                        fragment.reportAction(3, playlistSong.getDisplayName(), position, 1);

                        break;
                    case R.id.songs_share:
                        // Share, download and MV all check network first and online mode second; a
                        // failure shows a toast or the offline dialog and skips the action.
                        if (!FileUtil.isNetworkAvailable(fragment.getContext())) {
                            fragment.showToast(R.string.error_string_no_available_network);
                            break;
                        }

                        if (!AppSettings.isOnlineMode()) {
                            FileUtil.showOfflineDialog(fragment.getContext());
                            break;
                        }

                        KGSong inputSong = (KGSong) adapter.getItem(position);
                        // The share payload is a field-by-field copy of the selected song's name,
                        // singer, hash, album, image and duration.
                        ShareSong ss = new ShareSong();
                        ss.displayName = inputSong.getDisplayName();
                        ss.songName = inputSong.getSongName();
                        ss.singerName = inputSong.getSingerName();
                        ss.hash = inputSong.getHashValue();
                        ss.albumName = inputSong.getAlbumName();
                        ss.imageUrl = inputSong.getImageUrl();
                        ss.duration = inputSong.getDuration();

                        ShareUtil.shareSong(fragment.getContext(), ss);

                        fragment.reportAction(4, inputSong.getDisplayName(), position, 1);

                        break;
                    case R.id.songs_menu_lyrics:
                        // Lyrics are shown from the song converted to KGMusic, without any network
                        // or online-mode check.
                        KGMusic lyricSong = ((KGSong) adapter.getItem(position))
                                .toKGMusic();
                        SongActionUtil.showLyric(lyricSong, fragment);

                        break;
                    case R.id.songs_down:
                        // 下载歌曲
                        if (!FileUtil.isNetworkAvailable(fragment.getContext())) {
                            fragment.showToast(R.string.error_string_no_available_network);
                            break;
                        }

                        if (!AppSettings.isOnlineMode()) {
                            FileUtil.showOfflineDialog(fragment.getContext());
                            break;
                        }

                        KGSong downloadSong = (KGSong) adapter
                                .getItem(position);
                        // Only the download branch checks for a null item before using it.
                        if (downloadSong != null) {
                            fragment.downloadMusicWithSelector(downloadSong,
                                    Constants.SONG_DOWNLOAD_DIR);

                            fragment.reportAction(2, downloadSong.getDisplayName(),
                                    position, 1);
                        }
                        break;
                    case R.id.songs_mv:
                        if (!FileUtil.isNetworkAvailable(fragment.getContext())) {
                            fragment.showToast(R.string.error_string_no_available_network);
                            break;
                        }

                        if (!AppSettings.isOnlineMode()) {
                            FileUtil.showOfflineDialog(fragment.getContext());
                            break;
                        }

                        // The MV player gets every song in the adapter plus the tapped position,
                        // with the source path suffixed by /MV for tracing.
                        MvOperator mvOperator = new MvOperator(
                                fragment);
                        mvOperator
                                .playSongMv(adapter
                                        .getAllSongs(), fragment
                                        .getSourcePath() + "/MV", position);

                        KGSong toMVKgSong = (KGSong) adapter.getItem(position);
                        fragment.reportAction(5, toMVKgSong.getDisplayName(), position,
                                1);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    
    @Override
    protected boolean shouldHandleClick(int position) {
        // Returns false for every position, leaving tap handling to the onItemClick override
        // below.
        return false;
    }

    protected BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.lyricsearch_loadingview_main;
    }

    @Override
    protected int getErrorViewId() {
        return R.id.lyricsearch_errorview_main;
    }

    @Override
    protected int getMoreViewId() {
        return R.id.lyricsearch_moreview_main;
    }

    @Override
    protected int getProgressViewId() {
        return R.id.lyricsearch_processview_main;
    }

    @Override
    protected int getNoResultViewId() {
        return R.id.lyricsearch_noresultview_main;
    }

    @Override
    protected int getEmptyTipViewId() {
        return R.string.search_empty_tip;
    }

    @Override
    protected int getListViewId() {
        return R.id.lyricsearch_listview_main;
    }

    @Override
    protected int getPageSize() {
        // Number returned to the base class as this delegate's page size.
        return 4;
    }

    @Override
    protected boolean supportsLoadMore() {
        return true;
    }

    @Override
    protected boolean hasMoreResults() {
        // No more results before the first response arrives; afterwards it follows the last-page
        // flag, which requestLyricSearch and onLyricSearchSuccess can set.
        return lastResponse != null ? !lastResponse.isLastPage() : false;
    }

    @Override
    protected void onSearchCompleted(int currentSequence) {
        super.onSearchCompleted(currentSequence);

        // The base class finishes its own work first, then this delegate runs its network request
        // with the same sequence number.
        requestLyricSearch(currentSequence);
    }

    /**
     * 请求歌词搜索
     */
    private void requestLyricSearch(int currentSequence) {
        // Incremented before the request, so page 1 marks a new keyword; the lyric cache is keyed
        // only by hash, so clearing it here drops snippets highlighted for the old keyword.
        page++;
        if (page == 1) {
            // a new search: the snippets cached hold the last keyword
            LyricCache.getInstance().getCache().clear();
        }

        SearchTraceRecord eventObj = new SearchTraceRecord();
        eventObj.setSearchType(SearchTraceRecord.TYPE_LYRIC);
        eventObj.setSource(fragment.sourceTag);

        LyricSearchClient client = new LyricSearchClient();
        // A blocking network call on the calling thread, asking for the current page with
        // PAGE_SIZE items.
        LyricSearchResponse response = client
                .searchLyric(fragment.getActivity(), fragment.keyword,
                		page, PAGE_SIZE);

        int latestSequence;
        // searchSequence is read under its own lock because a newer search can bump it while this
        // request is in flight.
        synchronized (searchSequence) {
            latestSequence = searchSequence;
        }

        // ensure that only response to last request will be processed,
        // out-dated responses are ignored
        if (currentSequence == latestSequence) {
            fragment.isLoading = false;
            lastResponse = response;
            
            if (lastResponse.isSuccess()) {
                // When shouldLoadMore says the total fits in the pages already loaded, the
                // response is marked as the last page so hasMoreResults turns false.
                if (!shouldLoadMore(lastResponse.getResult().getTotal())) {
                    lastResponse.setLastPage(true);
                }
                
                eventObj.setSuccess(true);
                eventObj.setHasResult(lastResponse.getResult().getLyricInfos().size() > 0);

                // The list is not updated here; the UI changes only after the fetch thread has
                // finished downloading lyrics for this page.
                LyricFetchThread lyricFetchThread = new LyricFetchThread(
                        response);
                lyricFetchThread.start();
            } else {
                eventObj.setSuccess(false);
                
                // fragment.isLoading was cleared just above, so the failure path runs unless it
                // has been set again in between.
                if (!fragment.isLoading) {
                    onLyricSearchFailed();
                }
            }
            
            // The trace record is logged only for a response that is still current; stale
            // responses leave no trace and no UI change.
            eventObj.setTotal(lastResponse.getTotalCount());
            this.logSearchEvent(eventObj);

            setLoadingState(false);
        }

    }
    
    /**
     * Waits off the UI thread for one page of lyric downloads, then signals resultHandler once.
     */
    private class LyricFetchThread extends Thread {
        
        private LyricSearchResponse response;

        public LyricFetchThread(LyricSearchResponse response) {
            this.response = response;
        }

        @Override
        public void run() {
            // 控制抓取歌词的线程数
            ArrayList<LyricSearchResponse.LyricInfo> lyricInfos = response.getResult().getLyricInfos();

            // A pool of one thread runs the queued downloads strictly one after another, in list
            // order.
            ExecutorService fixedThreadPool = Executors.newFixedThreadPool(1);


            long time = System.currentTimeMillis();
            for (LyricSearchResponse.LyricInfo info : lyricInfos) {
                // Hashes already cached are skipped, so within one keyword a song's lyric is
                // fetched once; parseLyricInfos later reads the cache by the same hash.
                if (!LyricCache.getInstance().getCache()
                        .containsKey(info.getHash())) {
                    LyricDownloadTask task = new LyricDownloadTask(info.getHash(),
                            info.getLyricUrl(), fragment.keyword, coverSize, paddingPx);
                    fixedThreadPool.execute(task);
                }
            }
            // shutdown lets the queued tasks finish but accepts no new ones; with nothing queued
            // the pool terminates at once and the message below goes out on the first check.
            fixedThreadPool.shutdown();

            while (true) {
                try {
                    if (fixedThreadPool.isTerminated()) {
                        Logger.debug(logTag, "One batch used "
                                + (System.currentTimeMillis() - time) + " ms");
                        // Sends one empty message to resultHandler, which runs
                        // onLyricSearchSuccess on the handler's thread.
                        resultHandler.sendEmptyMessage(0);
                        break;
                    }
                    // Polls every 100 ms; an interrupt is logged and the loop keeps polling until
                    // the pool has terminated.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 请求歌词成功
     */
    private void onLyricSearchSuccess() {
        // Runs on the UI thread and reads lastResponse there, so if a newer search has replaced it
        // by then, the newer response is what gets shown, and a newer one that failed shows nothing.
        Logger.debug(logTag, "歌词搜索成功");

        fragment.runOnUITread(new Runnable() {
            @Override
            public void run() {
                // Copied once so the checks and the reads below all use the same response object.
                LyricSearchResponse response = lastResponse;
                if (response != null && response.isSuccess()) {
                    hideProgress();

                    
                    // A first page clears the old rows and shows either the shared-song header
                    // items or the search hint before new rows are added.
                    if (page == 1) {
                        adapter.clearResults();
                        getAdapter().notifyDataSetChanged();
                        
                        if (isSharedListAvailable()) {
                            sharedSongs.addAll(response.getHeaderItems());
                            fragment.showSharedSongs(sharedSongs);
                        } else if (fragment.resultContainer.getVisibility() == View.GONE) {
                            showSearchHint();
                        }
                    }

                    // parseLyricInfos returns null for an empty page, so the null check below
                    // covers both empty and missing results.
                    searchResults = parseLyricInfos(response.getResult().getLyricInfos());
                    if (searchResults != null && searchResults.size() != 0) {
                        adapter.setResults(searchResults);
                        getAdapter().notifyDataSetChanged();

                        if (page == 1) {
                            // 当前第一页并且搜索结果为空
                            if (searchResults.size() == 0) {
                                tipView.setText("没有搜索到符合的歌曲");
                                showNoResultView();

                            } else if (response.getResult().getTotal() > PAGE_SIZE) {
                                showFooter();
                                showMoreView();
                            }

                            // The adapter is bound only on the first page; later pages reuse the
                            // binding and only notify the adapter.
                            updatePageCount(response.getResult().getTotal());
                            bindAdapter(adapter);
                        } else if (response.getResult().getTotal() > page * PAGE_SIZE) {
                            showFooter();
                            showMoreView();
                        } else {
                            hideFooter();
                        }

                        updateFooter();
                    } else {
                        // An empty first page shows the empty view; an empty later page marks the
                        // response as the last page and shows a no-more tip under the rows already
                        // listed.
                        if (page == 1) {
                            showEmptyView();
                        } else if (page > 1) {
                            response.setLastPage(true);
                            tipView.setText(R.string.no_more);

                            showNoResultView();
                            getAdapter().notifyDataSetChanged();
                            updateFooter();
                        }
                    }
                    fragment.refreshView();
                }

            }
        });
    }

    /**
     * 歌词搜索失败
     */
    private void onLyricSearchFailed() {
        Logger.debug(logTag, "歌词搜索失败");
        // Undoes the increment from requestLyricSearch. A failure on page 2 leaves page at 1, and
        // the more view under the pages shown lets the user try again. A failure on the first page
        // leaves 0 and shows the error view.
        page--;

        fragment.runOnUITread(new Runnable() {
            @Override
            public void run() {

                // page has already been decremented, so a value above 0 means earlier pages are
                // still on screen.
                if (page > 0) {
                    showMoreView();
                } else {
                    showErrorView(); // 搜索失败，显示错误
                    fragment.refreshView();
                }
            }
        });
    }

    private ArrayList<Song4LyricSearch> parseLyricInfos(
            ArrayList<LyricSearchResponse.LyricInfo> list) {
        // Returns null rather than an empty list when there is nothing to convert.
        ArrayList<Song4LyricSearch> dataList = null;
        if (list != null && list.size() > 0) {
            dataList = new ArrayList<Song4LyricSearch>();
            for (LyricSearchResponse.LyricInfo info : list) {
                Song4LyricSearch song = new Song4LyricSearch(fragment.getSourcePath()
                        + "/歌词");
                song.setModule("11");
                song.setSourceType("3");
                song.setDisplayName(info.getFileName());
                song.setSingerName(info.getSingerName());
                song.setDuration(info.getDuration());
                String hash = info.getHash();
                // The hash and the bitrate of 300 are set only when the info carries a hash.
                if (hash != null) {
                    song.setHashValue(info.getHash());
                    song.setBitrate(300);
                }
                // Several fields are set twice, and the later call wins: singer comes from
                // getSingerName, pay info from getPrivilege and MV type is always 1.
                song.setExtName(info.getExtName());
                song.setSize(info.getFileSize());
                song.setAlbumName(info.getAlbumName());
                song.setMvHash(info.getMvHash());
                song.setMvType(info.getMvType());
                song.setMvTrack(info.getMvTrack());
                song.setPayInfo(info.getPayType());
                song.setPayInfo(info.getPrivilege());
                song.setSingerName(info.getSingerName());

                // 从缓存中取出已下载的歌词
                song.setLyric((SpannableStringBuilder) LyricCache.getInstance().getCache().get(info.getHash()));

                // Item type and MV type are fixed for every row built here.
                song.setItemType(1);
                song.setMvType(1);

                dataList.add(song);
            }
        }

        return dataList;
    }

    @Override
    protected void onRetry() {
        super.onRetry();

        // Retry runs only with network, online mode and an unrestricted network; otherwise it
        // shows a toast or the offline dialog and no search starts.
        if (!FileUtil.isNetworkAvailable(fragment.getContext()
                .getApplicationContext())) {
            fragment.showToast(R.string.error_string_no_available_network);
        } else if (!AppSettings.isOnlineMode()) {
            FileUtil.showOfflineDialog(fragment.getContext());
        } else {
            if (NetworkUtil.isNetworkRestricted(fragment.getContext())) {
                hideProgress();
                fragment.showToast(R.string.no_net);
            } else {
                showLoadingView();

                // A retry resets the source tag to 0 before restartSearch, so the next trace
                // record carries that source.
                fragment.sourceTag = 0;
                setLoadingState(true);
                restartSearch();
            }
        }

    }

    @Override
    protected void onItemClick(ListView listView, View view, int position, long id) {
        super.onItemClick(listView, view, position, id);
        
        if (adapter == null) {
            return;
        }
        
        // Header rows shift list positions, so the adapter index is the list position minus the
        // header count.
        int itemPosition = position - this.listView.getHeaderViewsCount();
        int listCount = adapter.getCount();
        
        // The selection is recorded before the bounds check, so a tap on a header or footer row
        // also updates it.
        adapter.setSelectedPosition(itemPosition);
        
        if (itemPosition < 0 || itemPosition >= listCount) {
            return;
        }
        
        Song4LyricSearch song = (Song4LyricSearch) adapter.getItem(itemPosition);
        if (song == null) {
            return;
        }
        
        boolean isNetworkAvailable = FileUtil.isNetworkAvailable(fragment.getActivity());
        boolean isOnLine = AppSettings.isOnlineMode();
        
        // With network and online mode both available, playback goes straight to the shared code
        // below.
        if (isNetworkAvailable && isOnLine) {
            // just pass
        } else {
            // Offline, tapping the song that is already playing pauses it and stops here.
            if (PlaybackServiceUtil.comparePlaySongAndInputSong(song) && PlaybackServiceUtil.isPlaying()) {
                PlaybackServiceUtil.pause();

                return;
            }
            SongQuality inputSongQuality = SongActionUtil.getPlayQuality(fragment.getActivity());

            // When no local file exists at the current play quality, playback would need the
            // network, so the missing network or offline mode is reported and the tap ends; a song
            // with a local file falls through and plays.
            if (LocalMusicDao.getLocalFileId(song, inputSongQuality) == -1) {
                if (!isNetworkAvailable) {

                    KugouApplication.showMsg(fragment.getActivity()
                            .getString(R.string.error_string_no_available_network));

                    return;
                }
                if (!isOnLine) {
                    FileUtil.showOfflineDialog(fragment.getActivity());

                    return;
                }
            }
        }
        
        // Tapping the current song toggles between pause and play instead of restarting it.
        if (PlaybackServiceUtil.comparePlaySongAndInputSong(song)) {
            if (PlaybackServiceUtil.isPlaying()) {
                PlaybackServiceUtil.pause();
            } else {
                PlaybackServiceUtil.play();
            }
        } else {
        
            // getChildAt takes an index among visible children, so the first visible position is
            // subtracted; if that child is missing the tapped view is animated instead.
            View playingItem = listView.getChildAt(position - listView.getFirstVisiblePosition());
            if (playingItem == null) {
                playingItem = view;
            }
           
            final Song4LyricSearch selectedSong = song;
            AnimationUtil.startPlayAnimation(fragment.getContext(), playingItem, new AnimationUtil.AnimationListener() {

                @Override
                public void onAnimationEnd() {
                    // The song list is rebuilt when the animation ends, from the adapter's results
                    // at that moment.
                    KGSong[] songs = toSongArray(adapter.getSearchResults());
                    if (songs == null) {
                        return;
                    }

                    int realPos = -1;
                    
                    // Matching by hash locates the tapped song in the list as it stands after the
                    // animation, rather than trusting the earlier tap index.
                    for (int i = 0; i < songs.length; i++) {
                        if (selectedSong.getHashValue().equals(songs[i].getHashValue())) {
                            realPos = i;
                            break;
                        }
                    }

                    if (realPos >= 0 && realPos < songs.length) {
                        KGSong[] playSong = new KGSong[1];
                        playSong[0] = songs[realPos];
                        
                        // The play-source key is built from the song's hash, size and bitrate and
                        // traced before playback starts.
                        String playSource = PlaySourceKey.create(playSong[0].getHashValue(), playSong[0].getSize(), playSong[0].getBitrate());
                        BackgroundServiceUtil.tracePlayNow(playSource);

                        // The whole result list is queued and playback starts at the matched
                        // index, with -3L passed through to playAll.
                        PlaybackServiceUtil.playAll(fragment.getContext(),
                                songs, realPos, -3L);
                        // The reported position is 1-based, so the first song reports 1.
                        fragment.reportAction(1, playSong[0].getDisplayName(),
                                realPos + 1, 1);
                    }
                }
            });
            
            // Highlighting runs at once, without waiting for the animation to end.
            fragment.highlightItem(fragment.highlightTarget);
        }
    }

    private KGSong[] toSongArray(ArrayList<Song4LyricSearch> songs) {
        KGSong[] mKGSongArray = null;
        // A null or empty input yields the shared EMPTY_SONGS array, so callers never receive
        // null.
        if (songs != null && songs.size() > 0) {
            KGSong[] kgSongArray = new KGSong[songs.size()];
            ArrayList<KGSong> mKGSongs = adapter.toKGSongs(songs);
            mKGSongArray = mKGSongs.toArray(kgSongArray);
        } else {
            mKGSongArray = ArrayConstants.EMPTY_SONGS;
        }

        return mKGSongArray;
    }
    
    private void refreshAdapter(boolean isNeedNotified) {
        // Copied to a local so the null check and the calls below act on the same adapter.
        LyricAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        adapter.reset();
        
        if (isNeedNotified) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * constructs the delegate; a message arriving while fragment.isLoading is true is dropped and
     * the page is not shown.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!fragment.isLoading) {
                onLyricSearchSuccess();
            }
        }
    };


    @Override
    public void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        // Registers for two playback broadcasts; unregisterReceivers must follow every register so
        // the fragment does not keep this receiver.
        filter.addAction("com.zaltatro.android.music.listchanged");
        filter.addAction("com.zaltatro.android.music.changeto_stopstate");
        fragment.registerReceiver(playbackReceiver, filter);
    }
    
    @Override
    public void unregisterReceivers() {
        fragment.unregisterReceiver(playbackReceiver);
    }
    
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A stop-state broadcast only redraws the rows, while a list-changed broadcast resets
            // the adapter first and then redraws it.
            if ("com.zaltatro.android.music.changeto_stopstate".equals(intent.getAction())) {
                
                adapter.notifyDataSetChanged();
                
            } else if ("com.zaltatro.android.music.listchanged"
                    .equals(intent.getAction())) {

                refreshAdapter(true);
            }
        }

    };

}
