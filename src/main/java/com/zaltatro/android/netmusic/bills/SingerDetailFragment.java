/*
 * Shows a singer's page with three paged tabs (songs, albums and MVs) under a stretchable singer
 * image, or first resolves the singer from a search keyword or id. Lifecycle callbacks read the
 * arguments and build the views, then queue requests on RequestHandler. RequestHandler makes the
 * protocol calls on the work looper and posts each result to ResultHandler on the main thread.
 * ResultHandler updates the static singerInfo, the adapters and the page counters, then shows the
 * matching view. Per-tab loading and loaded flags stop duplicate or surplus page requests,
 * selectType decides which list a result may show, and reaching a list's end while scrolling asks
 * for that tab's next page.
 */
package com.zaltatro.android.netmusic.bills;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.app.online.OnlineUtil;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.delegate.EditModeDelegate;
import com.zaltatro.android.common.delegate.ListDelegate;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.MV;
import com.zaltatro.android.common.helper.ImageUrlHelper;
import com.zaltatro.android.common.utils.AnimationUtil;
import com.zaltatro.android.common.utils.ListMenuHelper;
import com.zaltatro.android.common.utils.SongActionUtil;
import com.zaltatro.android.common.utils.SongMenuUtil;
import com.zaltatro.android.common.widget.AsyncImageLoader;
import com.zaltatro.android.common.widget.ImageLoadListener;
import com.zaltatro.android.common.widget.KGScrollHeadListener;
import com.zaltatro.android.common.widget.KGScrollRelateLayout;
import com.zaltatro.android.common.widget.ListImageLoader;
import com.zaltatro.android.common.widget.PullDownHeadListView;
import com.zaltatro.android.mv.MvOperator;
import com.zaltatro.android.netmusic.bills.adapter.SingerAlbumAdapter;
import com.zaltatro.android.netmusic.bills.adapter.SingerMvAdapter;
import com.zaltatro.android.netmusic.bills.adapter.SingerSongAdapter;
import com.zaltatro.android.netmusic.bills.classfication.DescriptionDialog;
import com.zaltatro.common.base.KGImageView;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.entity.SongQuality;
import com.zaltatro.common.skin.SkinUtil;
import com.zaltatro.common.statistics.StatisSender;
import com.zaltatro.common.statistics.entity.StatisData;
import com.zaltatro.common.utils.DeviceIdUtil;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.widget.TabPageIndicator;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.netmusic.bills.entity.SingerInfo;
import com.zaltatro.framework.netmusic.bills.entity.SingerMv;
import com.zaltatro.framework.netmusic.bills.protocol.SingerProtocol;
import com.zaltatro.framework.netmusic.radio.RadioController;
import com.zaltatro.framework.scan.ScanUtil;
import com.zaltatro.framework.service.PlaySourceKey;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.share.entity.ShareSong;
import com.zaltatro.framework.share.util.ShareUtil;
import com.zaltatro.framework.statistics.easytrace.TraceEvents;
import com.zaltatro.framework.statistics.easytrace.task.TraceTask;
import com.zaltatro.framework.statistics.realtime.KGStatisticsRealtimeSend;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the singer page. It is its own tab listener, MV item-click listener and radio songs
 * listener, and onClick passes a view id straight to selectTab as the tab command.
 */
public class SingerDetailFragment extends DelegateFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, TabPageIndicator.OnTabSelectedListener,
        RadioController.OnRadioSongsListener {
    private static String TAG = "SingerDetailFragment";
    private LinearLayout contentLayout; // 列表内容区域
    private LinearLayout retryLayout; // "网络已断开"的重试按钮
    private KGImageView singerImage; // 歌手大图
    private TextView emptyTextView; // 列表为空时候的文字提示
    private TextView emptyStateTextView; // 搜索无结果时候的文字提示

    private ListView songListView;
    private ListView albumListView;
    private ListView mvListView;
    private View loadingFooterView;

    private KGScrollRelateLayout scrollLayout; // 可滚动的容器

    private SingerSongAdapter songAdapter; // 歌曲列表Adapter
    private SingerAlbumAdapter albumAdapter; // 专辑列表Adapter
    private SingerMvAdapter mvAdapter; // MV列表Adapter
    private View songHeaderView; // 歌曲列表header
    private View albumHeaderView; // 专辑列表header
    private View mvHeaderView; // MV列表header
    /**
     * Counts pages already received per tab; a request asks for page + 1, and the counter rises
     * only in ResultHandler after a successful result, so a failed page is asked for again. For
     * example, after two good song pages songPage is 2 and the next request asks for page 3.
     */
    private int songPage = 0; // 歌曲列表页码
    private int albumPage = 0; // 专辑列表页码
    private int mvPage = 0; // MV列表页码

    /**
     * Filled from songAdapter on the main thread when play all is tapped, then read on the work
     * thread by the PLAY_ALL case.
     */
    private KGSong[] selectedSongs;// 播放全部时使用的歌曲数组

    private int minHeaderHeight; // 歌手图片的基础高度
    private PullDownHeadListView.OnPullDownListener pullDownListener; // 拉伸歌手图片的监听器
    private ResultHandler resultHandler = null; // UI Handler,用来处理异步加载后的的逻辑
    /**
     * Runs on the looper from getWorkLooper, where every SingerProtocol fetch of this class is
     * made; both handlers are built in onActivityCreated, so nothing may post to them before that.
     */
    private RequestHandler requestHandler = null;

    /**
     * Static, so one value is shared by every instance of this fragment and read by getSingerName
     * without an instance; onViewCreated and reload overwrite it from the arguments, and
     * ResultHandler creates it when an info result, or a successful search, arrives while it is
     * null.
     */
    private static SingerInfo singerInfo;
    /**
     * 滚动部分header的高度临界值 当滚动时, 大于这个值 显示 小于这个值 消失
     */
    private int headerHeightThreshold;

    /**
     * Set on the work thread just before a page request and cleared either there on an exception
     * or on the main thread after ResultHandler has handled the result; volatile makes each write
     * visible across the two threads, and a set flag makes RequestHandler drop a further request
     * for the same tab.
     */
    private volatile boolean songLoading = false;
    private volatile boolean mvLoading = false;
    private volatile boolean albumLoading = false;
    private LayoutInflater inflater = null;
    private TextView editTitleView;
    private CheckBox selectAllCheckBox;
    private KGScrollHeadListener songScrollListener; // 歌曲页面的滚动listener
    private KGScrollHeadListener albumScrollListener; // 专辑页面的滚动listener
    private KGScrollHeadListener mvScrollListener; // MV页面的滚动listener
    private boolean searchMode; // 搜索模式, 即通过搜索进入歌手页面
    private String searchKeyword; // 搜索时候的搜索词

    private int lastPlayIndex = -1; // 上次点击播放的歌曲位置
    private int lastClickIndex = 0; // 上次点击的列表项位置
    private boolean initialized = false;
    /**
     * Integer.MIN_VALUE means no singer id was passed; any other value makes REQUEST_SEARCH look
     * the singer up by this id instead of searching by keyword.
     */
    private int singerIdSearch = Integer.MIN_VALUE;

    /**
     * Set when the description dialog opens and cleared by its dismiss listener, so repeated taps
     * on the image or the button open at most one dialog.
     */
    private boolean dialogShowing = false;

    /**
     * songsLoaded turns true when a singer info or search result succeeds, not when songs arrive;
     * while false, tab switches and the retry button request the info again. albumsLoaded and
     * mvsLoaded turn true on the first album or MV result, successful or not, so later switches
     * show the list instead of re-requesting the first page.
     */
    private boolean songsLoaded = false;
    private boolean albumsLoaded = false;
    private boolean mvsLoaded = false;

    /**
     * 歌曲列表底部显示歌曲总数的view
     */
    private View countHeaderView = null;

    /**
     * Set at the end of onActivityCreated; onNewBundle ignores new arguments until then, because
     * reload needs the handlers and views built there.
     */
    private boolean initDone = false;
    /**
     * Taken from getSourcePath in initViews and used when tracing tab clicks and MV clicks.
     */
    private String sourcePath;
    /**
     * True from the first reload onward; in search mode it makes selectTab request songs instead
     * of only showing the loading view.
     */
    private boolean reloading = false;
    /**
     * Song positions chosen with add-to-queue that wait for their insert animations; insertHandler
     * inserts every pending entry in order and then empties the list, so positions from
     * overlapping animations can go out together.
     */
    private List<Integer> pendingPositions = new ArrayList<Integer>();

    /**
     * Only inflates the layout; views are looked up later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.singer_detail_fragment, container, false);
    }

    /**
     * Resets paging and loaded flags and reads the singer, search keyword and optional id from the
     * arguments. Search mode starts only when no singer object was passed but a keyword or an id
     * was. Handlers and views are not built yet, so nothing is requested here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupDelegates();
        reloading = false;
        // a view rebuilt on the way back from another page starts its lists over, as a new page does
        songPage = albumPage = mvPage = 0;
        songsLoaded = albumsLoaded = mvsLoaded = imageLoaded = false;
        songLoading = albumLoading = mvLoading = false;
        // selectType starts at the songs tab; selectTab returns at once when asked for the tab
        // that is already selected.
        selectType = 0;
        singerInfo = (SingerInfo) getArguments().getParcelable("singer_info");
        searchKeyword = getArguments().getString("singer_search");
        // From the play bar, key_identifier is kept as a non-null string, empty when it was
        // missing; from music identification it is reset to empty.
        if (getArguments().getBoolean("from_play_bar")) {
            String prevKey = getArguments().getString("key_identifier");
            if (TextUtils.isEmpty(prevKey)) {
                prevKey = "";
            }
            getArguments().putString("key_identifier", prevKey + "");
        } else if (getArguments().getBoolean("from_music_identify")) {
            getArguments().putString("key_identifier", "");
        }
        if (getArguments().containsKey("singer_id_search")) {
            singerIdSearch = getArguments().getInt("singer_id_search");
        }
        // 初始化变量
        if (singerInfo == null && (!TextUtils.isEmpty(searchKeyword) || singerIdSearch != Integer.MIN_VALUE)) {
            // 进入搜索模式
            searchMode = true;
        }
        // Clears any adapter left on the list until initViews sets the song adapter through the
        // list delegate.
        getListDelegate().getListView().setAdapter(null);
        this.inflater = LayoutInflater.from(getContext());
        BackgroundServiceUtil.trace(new TraceTask(getContext(), TraceEvents.SINGER_DETAIL_SHOW));
    }

    /**
     * Stops album and MV image fetching and releases the singer image loader while the page is
     * stopped; onFragmentRestart redraws the adapters.
     */
    @Override
    public void onFragmentStop() {
        // 停止懒加载图片线程
        if (albumAdapter != null) {
            albumAdapter.stopImageLoading();
        }
        if (mvAdapter != null) {
            mvAdapter.stopImageLoading();
        }
        if (imageLoader != null) {
            imageLoader.release();
        }
        super.onFragmentStop();
    }

    /**
     * Outside search mode the singer image is fetched again; while searchMode is still true no
     * singer has been resolved, so there is no image to load.
     */
    @Override
    public void onFragmentRestart() {
        if (albumAdapter != null) {
            albumAdapter.notifyDataSetChanged();
        }
        if (mvAdapter != null) {
            mvAdapter.notifyDataSetChanged();
        }
        if (!searchMode) {
            // 如果不是搜索模式
            loadSingerImage();
        }
        super.onFragmentRestart();
    }

    /**
     * Needs scrollLayout and the three list views found in onActivityCreated, plus the list
     * delegate enabled in onViewCreated. Builds the adapters and scroll listeners, wires the
     * image, description and radio buttons, attaches headers and loading footers, and ends on the
     * loading view.
     */
    private void initViews(View rootView) {
        sourcePath = getSourcePath();
        imageLoader = new AsyncImageLoader(getContext());
        // 初始化各种adapter
        albumAdapter = new SingerAlbumAdapter(this);
        mvAdapter = new SingerMvAdapter(this);
        songAdapter = new SingerSongAdapter(this, false, null,
                this.getListDelegate().getMenuHelper(), null, ListMenuHelper.create(this));
        songAdapter.init();
        // Album and MV listeners receive their adapters' image loaders and the song listener none;
        // each listener drives the title bar and asks for the next page at its list's end.
        songScrollListener = new SingerScrollListener(scrollLayout, null);
        mvScrollListener = new SingerScrollListener(scrollLayout, mvAdapter.getImageLoader());
        albumScrollListener = new SingerScrollListener(scrollLayout, albumAdapter.getImageLoader());

        descriptionButton = (ImageView) scrollLayout.findViewById(R.id.singer_description_btn);
        radioButton = scrollLayout.findViewById(R.id.singer_radio_btn);

        singerImage = (KGImageView) scrollLayout.findViewById(R.id.singer_image);
        singerImage.setDefaultImageResource(R.drawable.singer_default_image);
        // One listener serves both the singer image and the description button, and the view id
        // only picks the trace event. The dialog opens only with network, a known singer and no
        // dialog already open, and it gets the cached image path set by loadSingerImage.
        View.OnClickListener singerInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.singer_description_btn) {
                    BackgroundServiceUtil.trace(new TraceTask(getContext(),
                            TraceEvents.SINGER_DESCRIPTION_CLICK));
                } else {
                    BackgroundServiceUtil.trace(new TraceTask(getContext(),
                            TraceEvents.SINGER_IMAGE_CLICK));
                }

                if (!dialogShowing && singerInfo != null
                        && FileUtil.isNetworkAvailable(getContext())) {
                    dialogShowing = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("singer", singerInfo.singerName);
                    bundle.putString("description", singerInfo.description);
                    bundle.putString("imageurl", singerInfo.imageUrl);
                    bundle.putString("path", imagePath);
                    bundle.putInt("type", DescriptionDialog.TYPE_SINGER);
                    DescriptionDialog dialog = new DescriptionDialog(
                            SingerDetailFragment.this, bundle, getSourcePath());
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogShowing = false;
                        }
                    });
                    dialog.show();
                }
            }
        };
        singerImage.setOnClickListener(singerInfoListener);
        descriptionButton.setOnClickListener(singerInfoListener);
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "clicked");
                BackgroundServiceUtil.trace(new TraceTask(getContext(),
                        TraceEvents.SINGER_RADIO_CLICK));
                // Checks run in order: offline mode, then no network, then no singer name. Only
                // when all pass is REQUEST_START_RADIO queued, so loadSingerName runs on the work
                // thread before startRadio runs on the main thread.
                if (!AppSettings.isOnlineMode()) {
                    FileUtil.showOfflineDialog(getApplicationContext());
                } else if (!FileUtil.isNetworkAvailable(getApplicationContext())) {
                    KugouApplication.showMsg(getString(R.string.no_network));
                } else if (singerInfo == null || TextUtils.isEmpty(singerInfo.singerName)) {
                    showToast("未获取到歌手信息");
                } else {
                    requestHandler.sendEmptyMessage(SingerDetailFragment.REQUEST_START_RADIO);
                }
            }
        });

        // One loading footer view is shared: it is given to the list delegate for the song list
        // and again, below, for the album and MV lists.
        loadingFooterView = createLoadingFooter();

        // Footer that shows the song total; showSongList swaps it in for the loading footer once
        // every song is held.
        countHeaderView = getContext().getLayoutInflater().inflate(R.layout.singer_song_count_footer, null);

        songHeaderView = inflater.inflate(R.layout.singer_song_list_header, songListView, false);
        mvHeaderView = inflater.inflate(R.layout.singer_list_header, mvListView, false);
        albumHeaderView = inflater.inflate(R.layout.singer_list_header, albumListView, false);

        songListView.addHeaderView(songHeaderView);
        songListView.setOnScrollListener(songScrollListener);

        this.getListDelegate().addFooterView(loadingFooterView);
        this.getListDelegate().setListAdapter(songAdapter);
        // The long press is consumed in every case; outside edit mode it opens the song menu at
        // the adapter index, the position minus the header count, so position 3 with one header
        // opens song 2.
        this.getListDelegate().getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!getEditModeDelegate().isEditMode()) {
                    songAdapter.showMenu(position - songListView.getHeaderViewsCount());
                    return true;
                }
                return true;
            }
        });

        albumListView.addHeaderView(albumHeaderView);
        albumListView.setOnScrollListener(albumScrollListener);
        albumListView.setAdapter(albumAdapter);

        mvListView.addHeaderView(mvHeaderView);
        mvListView.setOnScrollListener(mvScrollListener);
        mvListView.setAdapter(mvAdapter);
        mvListView.setOnItemClickListener(this);
        this.getListDelegate().addFooterView(albumListView, loadingFooterView);
        this.getListDelegate().addFooterView(mvListView, loadingFooterView);

        minHeaderHeight = getResources().getDimensionPixelSize(R.dimen.singer_image_height);
        headerHeightThreshold = getResources().getDimensionPixelSize(R.dimen.singer_title_threshold);
        // Stretches the singer image while the list is pulled down: the height is the base height
        // plus the pull distance, so a 300 px base pulled 40 px gives 340 px.
        pullDownListener = new PullDownHeadListView.OnPullDownListener() {
            public void onPullDown(int state, int height) {
                ViewGroup.LayoutParams params = singerImage.getLayoutParams();
                params.height = minHeaderHeight + height;
                singerImage.setLayoutParams(params);
                singerImage.invalidate();
            }
        };

        this.showLoadingView();
    }

    /**
     * Runs on the main thread from RESPONSE_START_RADIO after loadSingerName; the singer channel
     * is requested from the controller, and its songs come back through onChannelSongsLoaded
     * because this fragment is passed to the controller as its listener.
     */
    private void startRadio() {
        radioController.setSource("歌手内页歌手电台");
        radioController.startRadio(radioButton, 0, 0, RadioController.SINGER_CHANNEL);
    }

    /**
     * Called on the work thread. Fetches the singer info once to refresh the name;
     * singerNameLoaded is set even when the call throws, so the fetch runs at most once while
     * singerInfo is non-null and a failure keeps the old name.
     */
    private void loadSingerName() {
        if (!singerNameLoaded) {
            if (singerInfo != null) {
                try {
                    SingerProtocol.SingerInfoResult entity = SingerProtocol
                            .getSingerInfo(singerInfo.singerId);
                    singerInfo.singerName = entity.info.singerName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                singerNameLoaded = true;
            }
        }
    }

    /**
     * Returns the same count footer every time, writing the song count into it when the adapter
     * holds at least one song; because it is one shared view, reload and showSongList can remove
     * the footer they added earlier.
     */
    private View buildCountHeader() {
        if (songAdapter.getCount() > 0) {
            TextView listSizeTextView = (TextView) countHeaderView.findViewById(R.id.song_count_text);
            listSizeTextView.setText("" + songAdapter.getCount() + "");
        }
        return countHeaderView;
    }

    /**
     * Handles new arguments on a live page: clears the three adapters and page counters, goes back
     * to the first tab, restores the loading footer in place of the count footer, re-reads the
     * arguments and then asks for the singer by search or by info.
     */
    private void reload(Bundle bundle) {
        showLoadingView();

        if (albumAdapter != null) {
            albumAdapter.clear();
        }
        if (mvAdapter != null) {
            mvAdapter.clear();
        }
        if (songAdapter != null) {
            songAdapter.clear();
        }

        songPage = 0;
        albumPage = 0;
        mvPage = 0;

        songsLoaded = false;
        imageLoaded = false;

        // Moves the tab indicator back to the songs tab before any data for the new singer
        // arrives.
        this.tabIndicator.setCurrentItem(0);

        reloading = true;
        singerInfo = (SingerInfo) getArguments().getParcelable("singer_info");
        searchKeyword = getArguments().getString("singer_search");

        this.getListDelegate().removeFooterView(loadingFooterView);
        this.getListDelegate().removeFooterView(buildCountHeader());

        this.getListDelegate().addFooterView(loadingFooterView);

        if (getArguments().getBoolean("from_play_bar")) {
            String prevKey = getArguments().getString("key_identifier");
            if (TextUtils.isEmpty(prevKey)) {
                prevKey = "";
            }
            getArguments().putString("key_identifier", prevKey + "");
        } else if (getArguments().getBoolean("from_music_identify")) {
            getArguments().putString("key_identifier", "");
        }
        if (getArguments().containsKey("singer_id_search")) {
            singerIdSearch = getArguments().getInt("singer_id_search");
        }

        // 初始化变量
        if (singerInfo == null && (!TextUtils.isEmpty(searchKeyword) || singerIdSearch != Integer.MIN_VALUE)) {
            // 进入搜索模式
            searchMode = true;
        }
        // Search mode selects the pseudo-tab Integer.MIN_VALUE, which differs from every real tab,
        // so the selectTab(0) sent after a successful search result counts as a change.
        if (searchMode) {
            // 搜索模式
            this.getTitleDelegate().setTitle(searchKeyword);
            requestHandler.sendEmptyMessage(REQUEST_SEARCH); // 请求歌手信息
            selectTab(Integer.MIN_VALUE);
        } else {
            // 非搜索模式
            requestHandler.sendEmptyMessage(REQUEST_INFOS); // 请求歌手信息
            selectTab(0);
        }
    }

    /**
     * Arguments that arrive before onActivityCreated has finished are ignored and are not passed
     * to the superclass either.
     */
    @Override
    public void onNewBundle(Bundle arguments) {
        if (initDone) {
            reload(arguments);
            super.onNewBundle(arguments);
        }
    }

    /**
     * Order matters here: the handlers come first because listeners and the first requests post to
     * them; the lists and scrollLayout must be found before initTabs, initFloatBar and initViews
     * use them; initFloatBar must run before showLoadingView, which hides floatBar. The first
     * request is a search or an info fetch, depending on search mode.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resultHandler = new ResultHandler(this);
        requestHandler = new RequestHandler(this, getWorkLooper());
        this.hideTitleBar();
        this.getTitleDelegate().setTitle(getArguments().getString("title_key"));

        contentLayout = (LinearLayout) getView().findViewById(R.id.common_loading_layout);
        retryLayout = (LinearLayout) getView().findViewById(R.id.common_retry_layout);
        // Retry requests the singer info again if it has not arrived, then the page for the
        // current tab, removing any queued copy first so at most one of each waits in the queue.
        retryLayout.findViewById(R.id.common_retry_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!FileUtil.isNetworkAvailable(getContext())) {
                    showToast(R.string.no_network);
                } else if (!AppSettings.isOnlineMode()) {
                    FileUtil.showOfflineDialog(getContext());
                } else {
                    if (!songsLoaded) {
                        requestHandler.removeMessages(REQUEST_INFOS);
                        requestHandler.sendEmptyMessage(REQUEST_INFOS);
                    }
                    if (selectType == FIRST_TAG_CONTENT_ID) {
                        requestHandler.removeMessages(REQUEST_SONGS);
                        requestHandler.sendEmptyMessage(REQUEST_SONGS);
                    } else if (selectType == SECOND_TAG_CONTENT_ID) {
                        requestHandler.removeMessages(REQUEST_ALBUMS);
                        requestHandler.sendEmptyMessage(REQUEST_ALBUMS);
                    } else if (selectType == THIRD_TAG_CONTENT_ID) {
                        requestHandler.removeMessages(REQUEST_MVS);
                        requestHandler.sendEmptyMessage(REQUEST_MVS);
                    }
                    showLoadingView();
                }
            }
        });
        emptyStateTextView = (TextView) getView().findViewById(R.id.singer_search_empty_text);
        emptyTextView = (TextView) getView().findViewById(R.id.singer_list_empty_text);
        songListView = (ListView) findViewById(android.R.id.list);
        songListView.setDividerHeight(0);
        albumListView = (ListView) findViewById(R.id.singer_album_list);
        albumListView.setDividerHeight(0);
        mvListView = (ListView) findViewById(R.id.singer_mv_list);
        mvListView.setDividerHeight(0);

        scrollLayout = (KGScrollRelateLayout) getView().findViewById(R.id.singer_scroll_layout);
        tabIndicator = (TabPageIndicator) scrollLayout.findViewById(R.id.tab_indicator);
        this.initTabs();

        // Listens for playlist changes, playback stopping and local audio changes in order to
        // refresh the song rows; onDestroyView unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltatro.android.music.listchanged");
        filter.addAction("com.zaltatro.android.music.changeto_stopstate");
        filter.addAction("com.zaltatro.android.action.local_audio_change");
        registerReceiver(receiver, filter);

        // initFloatBar needs scrollLayout, found just above, and must come before showLoadingView,
        // which hides the float bar it creates.
        this.initFloatBar();
        this.showLoadingView();
        // 初始化电台管理器
        radioController = new RadioController(this, this, sourcePath);
        // 绑定各种view组件
        this.initViews(getView());
        // The search branch uses the Integer.MIN_VALUE pseudo-tab, so the later selectTab(0) from
        // a search result is not ignored as a repeat.
        if (searchMode) {
            // 搜索模式
            this.getTitleDelegate().setTitle(searchKeyword);
            requestHandler.sendEmptyMessage(REQUEST_SEARCH); // 请求歌手信息
            selectTab(Integer.MIN_VALUE);
        } else {
            // 非搜索模式
            requestHandler.sendEmptyMessage(REQUEST_INFOS); // 请求歌手信息
            selectTab(0);
        }
        initDone = true;
    }

    private View floatBarContainer;
    private View floatPlayView;
    private View floatBar;
    private View floatEditButton;
    private View editBar;
    private View radioButton;
    private ImageView descriptionButton;
    private TabPageIndicator tabIndicator;

    /**
     * The play all button is bound through the play mode delegate when one exists; otherwise
     * clickListener handles it, as it handles the edit button and the edit bar.
     */
    private void initFloatBar() {
        floatBarContainer = scrollLayout.findViewById(R.id.singer_float_bar_container);
        floatBarContainer.setBackgroundResource(R.drawable.float_bar_bg);
        // 底部浮动栏的"播放全部"等选项
        floatBar = floatBarContainer.findViewById(R.id.float_common_bar);
        floatBar.findViewById(R.id.float_common_bar_extra).setVisibility(View.GONE);
        floatPlayView = floatBar.findViewById(R.id.float_common_bar_play_all);
        ImageView playAllImage = (ImageView) floatBar
                .findViewById(R.id.float_common_bar_play_all_img);
        playAllImage.setBackgroundResource(R.drawable.play_all_icon);
        TextView playAllText = (TextView) floatBar
                .findViewById(R.id.float_common_bar_play_all_text);
        playAllText.setText(getContext().getString(R.string.play_all));

        floatEditButton = floatBar.findViewById(R.id.float_common_bar_edit);
        floatEditButton.setOnClickListener(clickListener);

        editBar = floatBarContainer.findViewById(R.id.edit_mode_bar);
        editBar.setOnClickListener(clickListener);
        editBar.setVisibility(View.GONE);
        if (getPlayModeDelegate() != null) {
            getPlayModeDelegate().bindPlayAllView(floatPlayView, getSourcePath());
        } else {
            floatPlayView.setOnClickListener(clickListener);
        }
    }

    /**
     * Builds the three tab titles, adding counts from the passed singer when there is one; an
     * album count of 12 gives the albums label followed by (12). Counts learned later are written
     * by updateTabTitle.
     */
    private void initTabs() {
        ArrayList<String> list = new ArrayList<String>();
        StringBuilder songTab = new StringBuilder(getContext().getString(R.string.singer_tab_songs));
        StringBuilder albumTab = new StringBuilder(getContext().getString(R.string.singer_tab_albums));
        StringBuilder mvTab = new StringBuilder(getContext().getString(R.string.singer_tab_mv));
        if (singerInfo != null) {
            songTab.append("(").append(singerInfo.songCount).append(")");
            albumTab.append("(").append(singerInfo.albumCount).append(")");
            mvTab.append("(").append(singerInfo.mvCount).append(")");
        }
        list.add(songTab.toString());
        list.add(albumTab.toString());
        list.add(mvTab.toString());
        tabIndicator.setTabWithStringList(list);
        tabIndicator.setOnTabSelectedListener(this);
    }

    /**
     * showTitleBar restores the normal background and title text, while hideTitleBar makes the bar
     * transparent and hides the text; the show methods and the scroll listener pick one by
     * comparing the scroll offset with headerHeightThreshold.
     */
    private void showTitleBar() {
        this.getTitleDelegate().resetBackground();
        this.getTitleDelegate().setTitleVisible(true);
    }

    private void hideTitleBar() {
        this.getTitleDelegate().setBackgroundResource(R.drawable.title_bar_transparent_bg);
        this.getTitleDelegate().setTitleVisible(false);
    }

    @Override
    public void onDestroyView() {
        unregisterReceiver(receiver);
        super.onDestroyView();
    }

    /**
     * Enables the play mode, title, list, edit mode and song source delegates before
     * initDelegates; initViews later uses the list delegate enabled here.
     */
    private void setupDelegates() {
        this.enablePlayModeDelegate();
        this.enableTitleDelegate(null);
        this.getTitleDelegate().setBackVisible(false);
        this.enableListDelegate(new ListDelegate.Callback() {

            public void onHeaderClick(int head) {
            }

            public boolean isMenuEnabled(int index) {
                return true;
            }

            // Menu positions are song adapter indexes. Sharing needs network and online mode, a
            // download skips a null song, add-to-queue defers the insert until its animation ends,
            // and play-next inserts at once.
            public void onMenuItemClick(MenuItem item, final int position, final View view) {
                TraceTask.traceMenuClick(
                        item.getItemId(),
                        getApplicationContext(), getSourcePath());
                int id = item.getItemId();
                if (id == R.id.menu_ringtone) {
                    KGSong tempSong = songAdapter.getItem(position);
                    SongMenuUtil.checkRingtone(
                            getContext(),
                            tempSong, -1L);
                } else if (id == R.id.menu_share) {
                    if (!FileUtil.isNetworkAvailable(getApplicationContext())) {
                        showToast(R.string.no_network);
                    } else if (!AppSettings.isOnlineMode()) {
                        FileUtil.showOfflineDialog(getContext());
                    } else {
                        KGSong kgsong = songAdapter.getItem(position);
                        ShareSong shareSong = new ShareSong();
                        shareSong.displayName = kgsong.getDisplayName();
                        shareSong.songName = kgsong.getSongName();
                        shareSong.singerName = kgsong.getSingerName();
                        shareSong.hash = kgsong.getHashValue();
                        shareSong.duration = kgsong.getDuration();
                        shareSong.mvHash = kgsong.getMvHash();
                        shareSong.mixId = kgsong.getMixId();
                        ShareUtil.shareSong(getContext(),
                                shareSong);
                    }
                } else if (id == R.id.menu_download) {// 下载
                    KGSong tmpSong = songAdapter.getItem(position);
                    if (tmpSong != null) {
                        downloadMusicWithSelector(tmpSong, Constants.SONG_DOWNLOAD_DIR);
                    }
                } else if (id == R.id.menu_add_queue) {
                    pendingPositions.add(Integer.valueOf(position));
                    AnimationUtil.startInsertAnimation(getApplicationContext(), view, new AnimationUtil.AnimationListener() {
                        @Override
                        public void onAnimationEnd() {
                            insertHandler.sendEmptyMessage(REQUEST_INSERT_PLAY);
                        }
                    });
                } else if (id == R.id.menu_play_next) {// 插播单曲
                    PlaybackServiceUtil.insertPlay(getApplicationContext(),
                            songAdapter.getItem(position), true);
                } else if (id == R.id.menu_share_ringtone) {
                    SongMenuUtil.shareRingtone(songAdapter.getItem(position).toKGMusic(),
                            SingerDetailFragment.this);
                } else if (id == R.id.menu_mv) {
                    MvOperator mvOperator = new MvOperator(SingerDetailFragment.this);
                    mvOperator.playSongMv(songAdapter.getSongList(), getSourcePath() + "", position);
                }

            }

            // Only when offline or without network is the song checked first: the playing song is
            // paused, and a song with neither a local file at the chosen quality nor a download
            // mark is refused with a message. Any other click goes on to play.
            public void onListItemClick(ListView l, View v, int position, long id) {
                boolean isNetworkAvailable = FileUtil.isNetworkAvailable(getApplicationContext());
                boolean isOnLine = AppSettings.isOnlineMode();
                if (!isNetworkAvailable || !isOnLine) {
                    int tempPos = position - l.getHeaderViewsCount();
                    if (tempPos < songAdapter.getCount()) {
                        KGSong song = songAdapter.getItem(tempPos);
                        if (PlaybackServiceUtil.comparePlaySongAndInputSong(song) && PlaybackServiceUtil.isPlaying()) {
                            PlaybackServiceUtil.pause();
                            return;
                        }
                        boolean isDownload = song.isLocal();// 是否已下载
                        final SongQuality quality = SongActionUtil.getPlayQuality(getApplicationContext());
                        if (LocalMusicDao.getLocalFileId(song, quality) == -1 && !isDownload) {
                            if (!isNetworkAvailable) {
                                showToast(R.string.no_network);
                                return;
                            }
                            if (!isOnLine) {
                                FileUtil.showOfflineDialog(getContext());
                                return;
                            }
                        }
                    }
                }
                play(l, v, position);
            }

            // The adapter index is the list position minus the header count, so position 4 with
            // one header is song 3. Clicking the current song toggles pause and play; another song
            // moves the progress mark, animates from its row and then plays the whole list from
            // that index.
            private void play(final ListView l, final View v, final int position) {
                // 播放
                int i = position - l.getHeaderViewsCount();
                int count = songAdapter.getCount();
                if (i < count) {
                    KGSong song = songAdapter.getItem(i);
                    songAdapter.setClickedPosition(i);
                    SingerDetailFragment.this.notifyDataSetChanged(songAdapter);
                    if (PlaybackServiceUtil.comparePlaySongAndInputSong(song)) {
                        if (PlaybackServiceUtil.isPlaying()) {
                            PlaybackServiceUtil.pause();
                        } else {
                            PlaybackServiceUtil.play();
                        }
                        lastPlayIndex = i;
                    } else {
                        if (lastPlayIndex == i
                                && PlaybackServiceUtil.comparePlaySongAndInputSong(song)) {
                            View locationView = l.getChildAt(i
                                    - l.getFirstVisiblePosition()
                                    + l.getHeaderViewsCount());
                            if (locationView == null) {
                                locationView = v;
                            }
                            AnimationUtil.startPlayAnimation(getApplicationContext(), locationView, new AnimationUtil.AnimationListener() {
                                @Override
                                public void onAnimationEnd() {
                                    PlaybackServiceUtil.play();
                                }
                            });
                        } else {
                            View currentView = getListDelegate().getListView().getChildAt(lastClickIndex);
                            if (currentView != null
                                    && currentView.findViewById(android.R.id.progress) != null) {
                                currentView.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
                            }
                            if (v.findViewById(android.R.id.progress) != null) {
                                v.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                            }
                            lastClickIndex = i;
                            final int playPosition = i;
                            if (song != null) {
                                // Child views are counted from the first visible row, headers
                                // included: song 5 with first visible position 3 and one header is
                                // child 3. If that row is off screen the clicked view is used.
                                View locationView = l.getChildAt(i
                                        - l.getFirstVisiblePosition()
                                        + l.getHeaderViewsCount());
                                if (locationView == null) {
                                    locationView = v;
                                }
                                AnimationUtil.startPlayAnimation(getApplicationContext(), locationView, new AnimationUtil.AnimationListener() {

                                    @Override
                                    public void onAnimationEnd() {
                                        // The song array is read again when the animation ends, so
                                        // the index applies to the adapter's contents at that
                                        // moment; the play source key for tracing is built from
                                        // the chosen song's hash, size and bitrate.
                                        KGSong[] songs = songAdapter.getSongs();
                                        if (songs != null && songs.length > 0) {
                                            KGSong[] netPlaySongs = {songs[playPosition]};
                                            // 统计
                                            String key = PlaySourceKey.create(
                                                    netPlaySongs[0].getHashValue(), netPlaySongs[0].getSize(), netPlaySongs[0].getBitrate());
                                            BackgroundServiceUtil.tracePlayNow(key);
                                            PlaybackServiceUtil.playAll(getContext(),
                                                    songs, playPosition,
                                                    -3L);
                                        }
                                    }
                                });
                                lastPlayIndex = i;
                            }
                        }
                    }

                    BackgroundServiceUtil.trace(new TraceTask(
                            getContext(),
                            TraceEvents.SINGER_SONG_PLAY.withSource(getSourcePath())));
                }
            }
        });
        // Edit mode callbacks keep the select-all box and the edit title in step; leaving edit
        // mode hides the edit bar and brings the float bar back only on the songs tab.
        enableEditModeDelegate(new EditModeDelegate.Callback() {
            public void onSelectAllChanged(boolean checkFlag) {
                if (selectAllCheckBox != null) {
                    selectAllCheckBox.setChecked(checkFlag);
                }
            }

            public void onToggleSelectAll() {
                if (selectAllCheckBox != null) {
                    selectAllCheckBox.toggle();
                }
            }

            public void onTitleChanged(String title) {
                if (editTitleView != null) {
                    editTitleView.setText(getEditModeDelegate().getTitleText());
                }
            }

            public void onEditModeExit() {
                if (editBar != null) {
                    editBar.setVisibility(View.GONE);
                }
                if (selectAllCheckBox != null) {
                    selectAllCheckBox.setChecked(false);
                }
                if (floatBar != null && selectType == FIRST_TAG_CONTENT_ID) {
                    floatBar.setVisibility(View.VISIBLE);
                }
            }
        });

        this.enableSongSourceDelegate();
        this.initDelegates();
    }

    /**
     * 以下是歌手详情界面显示区域的变量定义
     */
    private static final int FIRST_TAG_CONTENT_ID = 0;// 第一个Tab的内容 ID
    /**
     * Tab ids match the tab indicator positions and the types of updateTabTitle. Request and
     * response codes are read per handler, so equal values do not clash: REQUEST_SEARCH and
     * PLAY_ALL go only to RequestHandler, SHOW_EMPTY_STATE and RESPONSE_SEARCH only to
     * ResultHandler.
     */
    private static final int SECOND_TAG_CONTENT_ID = 1;// 第二个Tab的内容 ID
    private static final int THIRD_TAG_CONTENT_ID = 2;// 第三个Tab的内容 ID
    private static final int REQUEST_MVS = 3;// 请求更多MV
    private static final int REQUEST_ALBUMS = 2;// 请求更多专辑
    private static final int REQUEST_SONGS = 1;// 请求更多歌曲
    private static final int REQUEST_INFOS = 4;// 请求歌手信息
    private static final int REQUEST_SEARCH = 6;// 通过搜索请求歌手信息
    private static final int RESPONSE_SEARCH = 5;// 通过搜索请求歌手信息的结果
    private static final int SHOW_ERROR_MSG = 8;// 显示网络错误提示
    private static final int SHOW_EMPTY_STATE = 6; // 显示搜索无结果提示
    private static final int REQUEST_START_RADIO = 9; // 启动电台
    private static final int RESPONSE_START_RADIO = 9; // 启动电台
    private static final int REQUEST_INSERT_PLAY = 1; // 插播触发请求

    private int selectType;// 当前显示的歌曲,专辑,MV分页
    /**
     * Bound to the looper of the thread that constructs the fragment. It inserts every pending
     * position once an add-to-queue animation ends, then clears the list; the done message is
     * skipped while channel music plays.
     */
    private Handler insertHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_INSERT_PLAY:
                    for (Integer position : pendingPositions) {
                        PlaybackServiceUtil.insertPlay(getApplicationContext(),
                                songAdapter.getItem(position.intValue()), false);
                    }
                    pendingPositions.clear();
                    if (!PlaybackServiceUtil.isPlayChannelMusic()) {
                        showToast(R.string.add_queue_done);
                    }
                    break;
            }
        }
    };

    /**
     * Shows the loading area and hides the float bar, the retry area and all three lists; the
     * lists become INVISIBLE rather than GONE, unlike in showEmptyState.
     */
    private void showLoadingView() {
        emptyTextView.setVisibility(View.GONE);
        emptyStateTextView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        scrollLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        floatBar.setVisibility(View.GONE);
        songListView.setVisibility(View.INVISIBLE);
        mvListView.setVisibility(View.INVISIBLE);
        albumListView.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces the loading area with the retry area; emptyStateTextView and scrollLayout are left
     * as they were.
     */
    private void showErrorView() {
        emptyTextView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.VISIBLE);
        floatBar.setVisibility(View.GONE);
        songListView.setVisibility(View.INVISIBLE);
        mvListView.setVisibility(View.INVISIBLE);
        albumListView.setVisibility(View.INVISIBLE);
    }

    /**
     * 在Handler上下文中调用,显示歌曲列表
     */
    private void showSongList() {
        // Runs on the main thread; a song result that arrives after the user moved to another tab
        // stays in the adapter but is not shown.
        Logger.d("SIMON", "showMainView() currentSelectType == " + selectType);

        // 当显示内容和当前选择TAB不符，就直接返回
        if (selectType != FIRST_TAG_CONTENT_ID) {
            return;
        }

        // Nothing is shown until singerInfo exists; image loading for the album and MV lists is
        // stopped while songs are visible.
        if (singerInfo != null) {
            // 设置Loading不可见
            contentLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
            mvListView.setVisibility(View.INVISIBLE);
            albumListView.setVisibility(View.INVISIBLE);

            if (mvAdapter != null) {
                mvAdapter.stopImageLoading();
            }
            if (albumAdapter != null) {
                albumAdapter.stopImageLoading();
            }
            // Once the adapter holds at least songCount songs, the loading footer is swapped for
            // the count footer, for example with songCount 35 and 35 songs held. The footer-count
            // check skips the swap when the list has no footers.
            if (singerInfo.songCount <= songAdapter.getCount()) {
                if (songListView.getFooterViewsCount() > 0) {
                    this.getListDelegate().removeFooterView(loadingFooterView);
                    this.getListDelegate().removeFooterView(buildCountHeader());
                    this.getListDelegate().addFooterView(buildCountHeader(), null, false);
                }

            }
            if (singerInfo.songCount == 0) {
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText("该歌手暂无歌曲");
                songListView.setVisibility(View.VISIBLE);
                // The scroll offset is read before setListViewPositon lines up the new list and
                // decides the title bar: below headerHeightThreshold it stays transparent.
                int y = scrollLayout.getScrollY();
                scrollLayout.setListViewPositon(songListView);
                Logger.d("Scroll", "setListViewPositon");

                if (y < headerHeightThreshold) {
                    hideTitleBar();
                } else {
                    showTitleBar();
                }

            } else {
                emptyTextView.setVisibility(View.GONE);
                songListView.setVisibility(View.VISIBLE);
                int y = scrollLayout.getScrollY();
                scrollLayout.setListViewPositon(songListView);// 如果已经滚动下去 那么就切换的时候 也滚动到上次滚动的高度

                Logger.d("Scroll", "setListViewPositon");
                if (y < headerHeightThreshold) {
                    hideTitleBar();
                } else {
                    showTitleBar();
                }

                // The float bar with play all and edit returns only outside edit mode.
                if (!getEditModeDelegate().isEditMode()) { // 不是编辑模式显示底部按钮
                    floatBar.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * 在Handler上下文中调用,显示专辑grid
     */
    private void showAlbumList() {
        // Same flow as showSongList, for albums: ignored unless the albums tab is selected, the
        // loading footer goes once albumCount items are held, and an empty list shows a text.
        Logger.d("SIMON", "showAlbumGridView() currentSelectType == " + selectType);
        // 当显示内容和当前选择TAB不符，就直接返回
        if (selectType != SECOND_TAG_CONTENT_ID) {
            return;
        }
        if (singerInfo != null) {
            // 设置Loading不可见
            contentLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
            songListView.setVisibility(View.INVISIBLE);
            floatBar.setVisibility(View.GONE);
            mvListView.setVisibility(View.INVISIBLE);
            if (mvAdapter != null) {
                mvAdapter.stopImageLoading();
            }
            if (albumAdapter != null) {
                albumAdapter.notifyDataSetChanged();
            }
            // With albumCount 12 and 12 albums held the footer is removed; with 10 held it stays,
            // and scrolling to the end asks for the next page.
            if (singerInfo.albumCount <= albumAdapter.getDataCount()) {
                this.getListDelegate().removeFooterView(albumListView, loadingFooterView);
            }
            if (singerInfo.albumCount == 0) {
                // 如果列表为空 显示提示
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText("该歌手暂无专辑");
                albumListView.setVisibility(View.VISIBLE);
                int y = scrollLayout.getScrollY();
                scrollLayout.setListViewPositon(albumListView);

                Logger.d("Scroll", "setListViewPositon");
                if (y < headerHeightThreshold) {
                    hideTitleBar();
                } else {
                    showTitleBar();
                }

            } else {
                emptyTextView.setVisibility(View.GONE);
                albumListView.setVisibility(View.VISIBLE);
                int y = scrollLayout.getScrollY();
                scrollLayout.setListViewPositon(albumListView);

                Logger.d("Scroll", "setListViewPositon");
                if (y < headerHeightThreshold) {
                    hideTitleBar();
                } else {
                    showTitleBar();
                }


            }
        }
    }

    /**
     * 在Handler上下文中调用,显示MV grid
     */
    private void showMvList() {
        // Same flow again, for MVs; a count of zero shows the empty text view with no text in it.
        Logger.d("SIMON", "showMVGridView() currentSelectType == " + selectType);
        // 当显示内容和当前选择TAB不符，就直接返回
        if (selectType != THIRD_TAG_CONTENT_ID) {
            return;
        }
        if (singerInfo != null) {
            // 设置Loading不可见
            contentLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
            songListView.setVisibility(View.INVISIBLE);
            floatBar.setVisibility(View.GONE);
            albumListView.setVisibility(View.INVISIBLE);
            if (mvAdapter != null) {
                mvAdapter.notifyDataSetChanged();
            }
            if (albumAdapter != null) {
                albumAdapter.stopImageLoading();
            }
            if (singerInfo.mvCount <= mvAdapter.getDataCount()) {
                this.getListDelegate().removeFooterView(mvListView, loadingFooterView);
            }
            if (singerInfo.mvCount == 0) {
                // 如果列表为空 显示提示
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText("");
                mvListView.setVisibility(View.VISIBLE);

                int y = scrollLayout.getScrollY();
                scrollLayout.setListViewPositon(mvListView);
                Logger.d("Scroll", "setListViewPositon");
                if (y < headerHeightThreshold) {
                    hideTitleBar();
                } else {
                    showTitleBar();
                }


            } else {
                emptyTextView.setVisibility(View.GONE);
                mvListView.setVisibility(View.VISIBLE);
                int y = scrollLayout.getScrollY();
                scrollLayout
                        .setListViewPositon(mvListView);
                Logger.d("Scroll", "setListViewPositon");
                if (y < headerHeightThreshold) {
                    hideTitleBar();
                } else {
                    showTitleBar();
                }


            }
        }
    }

    /**
     * 创建列表底部的提示view
     */
    private View createLoadingFooter() {
        // Uses the inflater saved in onViewCreated, so it must not run before that.
        View view = this.inflater.inflate(R.layout.list_loading_more_footer, null);
        ((TextView) view.findViewById(R.id.loading_more_text)).setText(R.string.loading_more);
        return view;
    }

    @Override
    public void onClick(View v) {
        this.selectTab(v.getId());
    }

    /**
     * 根据命令切换当前选中的显示列表
     */
    private void selectTab(int cmd) {
        // Does nothing when cmd is already selected. Otherwise it first re-requests the singer
        // info if it has not loaded, or fetches the image if only that is missing, and then shows
        // the chosen tab from data it holds or asks for its first page.
        if (selectType != cmd) {
            if (!songsLoaded) {
                requestHandler.removeMessages(REQUEST_INFOS);
                requestHandler.sendEmptyMessage(REQUEST_INFOS);
            }
            if (songsLoaded && !imageLoaded) {
                // 歌手信息已加载但图片未加载时加载图片
                loadSingerImage();
            }
            TraceTask.traceTabClick(cmd, sourcePath);
            // Integer.MIN_VALUE is handled as the songs tab; it is kept as selectType while a
            // search is pending so that the later selectTab(0) counts as a change.
            if (cmd == Integer.MIN_VALUE || cmd == FIRST_TAG_CONTENT_ID) {
                if (songAdapter != null && songAdapter.getCount() > 0) {
                    setSelectType(cmd);
                    showSongList();
                } else if (!searchMode) {
                    // 非搜索模式
                    if (singerInfo.songCount == 0
                            || songAdapter.getCount() >= 0
                            && songAdapter.getCount() <= singerInfo.songCount) {
                        setSelectType(cmd);
                        showSongList();
                    } else {
                        // The offline dialog appears only when online mode is off while a network
                        // is present; with no network the loading view shows and the request still
                        // goes ahead.
                        if (!AppSettings.isOnlineMode()
                                && FileUtil.isNetworkAvailable(getContext())) {
                            FileUtil.showOfflineDialog(getActivity());
                        } else {
                            this.showLoadingView();
                            requestHandler.removeMessages(REQUEST_SONGS);
                            requestHandler.sendEmptyMessage(REQUEST_SONGS);
                        }
                    }
                } else {
                    // 搜索模式下，重新加载时请求歌曲，否则显示加载中
                    if (reloading) {
                        // In search mode the first page is requested only after a reload; on first
                        // entry the loading view waits for the search result instead.
                        if (!AppSettings.isOnlineMode()
                                && FileUtil.isNetworkAvailable(getContext())) {
                            FileUtil.showOfflineDialog(getActivity());
                        } else {
                            setSelectType(cmd);
                            this.showLoadingView();
                            requestHandler.removeMessages(REQUEST_SONGS);
                            requestHandler.sendEmptyMessage(REQUEST_SONGS);
                        }
                    } else {
                        setSelectType(cmd);
                        this.showLoadingView();
                    }
                }
            } else if (cmd == SECOND_TAG_CONTENT_ID) {
                // Leaving the songs tab exits edit mode, which only handles songs.
                this.getEditModeDelegate().exitEditMode();
                if (!albumsLoaded) {
                    // 第一次加载专辑列表内容
                    if (!AppSettings.isOnlineMode()
                            && FileUtil.isNetworkAvailable(getContext())) {
                        FileUtil.showOfflineDialog(getActivity());
                    } else {
                        this.showLoadingView();
                        setSelectType(cmd);
                        requestHandler.removeMessages(REQUEST_ALBUMS);
                        requestHandler.sendEmptyMessage(REQUEST_ALBUMS);
                    }
                } else {
                    setSelectType(cmd);
                    this.showAlbumList();
                }
            } else if (cmd == THIRD_TAG_CONTENT_ID) {
                this.getEditModeDelegate().exitEditMode();
                if (!mvsLoaded) {
                    // 第一次加载MV列表内容
                    if (!AppSettings.isOnlineMode()
                            && FileUtil.isNetworkAvailable(getContext())) {
                        FileUtil.showOfflineDialog(getActivity());
                    } else {
                        this.showLoadingView();
                        setSelectType(cmd);
                        requestHandler.removeMessages(REQUEST_MVS);
                        requestHandler.sendEmptyMessage(REQUEST_MVS);
                    }
                } else {
                    setSelectType(cmd);
                    this.showMvList();
                }
            }
        }
    }

    private void setSelectType(int cmd) {
        selectType = cmd;
    }

    /**
     * Called by the scroll listener when a list's end is on screen; it queues the next page for
     * the current tab. RequestHandler handles messages one at a time, so a loading flag set by one
     * request is seen by the next, and a page already loading or a full list makes it return at
     * once.
     */
    private void retryLoad() {
        if (selectType == FIRST_TAG_CONTENT_ID) {
            requestHandler.removeMessages(REQUEST_SONGS);
            requestHandler.sendEmptyMessage(REQUEST_SONGS);
        } else if (selectType == THIRD_TAG_CONTENT_ID) {
            requestHandler.removeMessages(REQUEST_MVS);
            requestHandler.sendEmptyMessage(REQUEST_MVS);
        } else if (selectType == SECOND_TAG_CONTENT_ID) {
            requestHandler.removeMessages(REQUEST_ALBUMS);
            requestHandler.sendEmptyMessage(REQUEST_ALBUMS);
        }
    }

    /**
     * Shown when a search finds no singer: every list and the scroll layout become GONE and the
     * title bar background is restored.
     */
    private void showEmptyState() {
        this.getTitleDelegate().resetBackground();
        emptyStateTextView.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        floatBar.setVisibility(View.GONE);
        songListView.setVisibility(View.GONE);
        mvListView.setVisibility(View.GONE);
        albumListView.setVisibility(View.GONE);
        scrollLayout.setVisibility(View.GONE);
    }

    /**
     * Rewrites one tab label with a count; type 0, 1 or 2 picks songs, albums or MVs, so (2, 7)
     * gives the MV label followed by (7). Any other type gives only the count.
     */
    private void updateTabTitle(int type, int num) {
        StringBuilder title = new StringBuilder();
        switch (type) {
            case 0:
                title.append(getString(R.string.singer_tab_songs));
                break;
            case 1:
                title.append(getString(R.string.singer_tab_albums));
                break;
            case 2:
                title.append(getString(R.string.singer_tab_mv));
                break;
        }
        title.append("(").append(num).append(")");
        tabIndicator.setTabTitle(type, title.toString());
    }

    protected void enterEditMode(boolean paramBoolean) {
        // Needs at least one song. Hides the float bar, shows the edit bar and hands the song
        // adapter and list to the edit delegate under the singer name.
        if (songAdapter != null && songAdapter.getCount() > 0) {
            floatBar.setVisibility(View.GONE);
            editBar.setVisibility(View.VISIBLE);
            this.getEditModeDelegate().setEditType(4);
            this.getEditModeDelegate().setPlaylistName(singerInfo.singerName);
            this.getEditModeDelegate().setSourcePath(getSourcePath());
            this.getEditModeDelegate().enterEditMode(songAdapter,
                    this.getListDelegate().getListView());
        } else {
            showToast(R.string.edit_no_songs);
        }
    }

    /**
     * Play all copies the adapter's songs and queues PLAY_ALL on the work thread, removing a
     * queued one first so at most one waits; an empty song array shows a message instead.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();

            TraceTask.traceClick(v.getId(), getContext(), getSourcePath());
            if (i == R.id.float_common_bar_edit) {
                enterEditMode(true);
            } else if (i == R.id.float_common_bar_play_all) {
                selectedSongs = songAdapter.getSongs();
                if (selectedSongs != null && selectedSongs.length == 0) {
                    showToast(R.string.play_no_songs);
                } else {
                    requestHandler.removeMessages(PLAY_ALL);
                    requestHandler.sendEmptyMessage(PLAY_ALL);
                }
            }
        }
    };
    private static final int PLAY_ALL = 5; // 播放全部

    /**
     * Main-thread side of each request. It holds the fragment weakly and drops messages once the
     * fragment is gone or not alive. For a page it syncs the tab count with the server total,
     * appends the items, raises the page counter, shows the tab and clears the loading flag.
     */
    static class ResultHandler extends Handler {
        private WeakReference<SingerDetailFragment> fragmentRef;

        public ResultHandler(SingerDetailFragment fragment) {
            fragmentRef = new WeakReference<SingerDetailFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SingerDetailFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAlive()) {
                return;
            }
            switch (msg.what) {
                case REQUEST_SONGS:
                    if (SingerDetailFragment.singerInfo == null) {
                        return;
                    }
                    SingerProtocol.SongResult songResult = (SingerProtocol.SongResult) msg.obj;
                    if (songResult != null && songResult.success) {
                        // The server total wins over the count passed in: passed 40 and total 42
                        // makes the tab read 42, and paging goes on until 42 songs are held.
                        if (songResult.total != SingerDetailFragment.singerInfo.songCount) {
                            // 当返回结果和本地统计的歌曲数不符，更新一下tab
                            SingerDetailFragment.singerInfo.songCount = songResult.total;
                            fragment.updateTabTitle(0, songResult.total);
                        }
                        fragment.songPage++;
                        fragment.songAdapter
                                .addSongs(songResult.songs);
                        fragment.songAdapter.notifyDataSetChanged();
                        // The singer image is tried again with each song page until one load
                        // succeeds.
                        if (!fragment.imageLoaded) {
                            fragment.loadSingerImage();
                        }
                        fragment.showSongList();
                        fragment.reportStat(1, 8, 1);
                    } else {
                        fragment.showErrorView();
                        fragment.reportStat(0, 8, 1);
                    }
                    // Clearing the flag after the list is shown lets the next end-of-list scroll
                    // ask for another page.
                    fragment.songLoading = false;
                    break;
                case REQUEST_ALBUMS:
                    if (SingerDetailFragment.singerInfo == null) {
                        return;
                    }
                    SingerProtocol.AlbumResult albumResult = (SingerProtocol.AlbumResult) msg.obj;
                    // albumsLoaded is set before the success check, so the tab counts as visited
                    // even after a failed first page.
                    fragment.albumsLoaded = true;
                    if (albumResult != null && albumResult.success) {
                        if (albumResult.total != SingerDetailFragment.singerInfo.albumCount) {
                            // 当返回结果和本地统计的专辑数不符，更新一下tab
                            SingerDetailFragment.singerInfo.albumCount = albumResult.total;
                            // 更新tab
                            fragment.updateTabTitle(1, albumResult.total);
                        }
                        fragment.albumPage++;
                        fragment.albumAdapter.addData(albumResult.albums);
                        fragment.albumAdapter.notifyDataSetChanged();
                        fragment.showAlbumList();
                        fragment.reportStat(1, 8, 2);
                    } else {
                        fragment.showErrorView();
                        fragment.reportStat(0, 8, 2);
                    }
                    fragment.albumLoading = false;
                    break;
                case REQUEST_MVS:
                    if (SingerDetailFragment.singerInfo == null) {
                        return;
                    }
                    SingerProtocol.MvResult mvResult = (SingerProtocol.MvResult) msg.obj;
                    fragment.mvsLoaded = true;
                    if (mvResult != null && mvResult.success) {
                        fragment.mvPage++;
                        fragment.mvAdapter.addData(mvResult.mvs);
                        fragment.mvAdapter.notifyDataSetChanged();
                        if (mvResult.total != SingerDetailFragment.singerInfo.mvCount) {
                            // 当返回结果和本地统计的都数不符，更新一下tab
                            SingerDetailFragment.singerInfo.mvCount = mvResult.total;
                            fragment.updateTabTitle(2, mvResult.total);
                        }
                        // A page shorter than PAGE_SIZE, or a missing one, ends paging: mvCount
                        // drops to the number held, so a reported 25 with 23 held after a short
                        // last page becomes 23, and the request guard and showMvList treat the
                        // list as complete.
                        if ((mvResult.mvs != null && mvResult.mvs.size() < SingerProtocol.PAGE_SIZE) || mvResult.mvs == null) {
                            SingerDetailFragment.singerInfo.mvCount = fragment.mvAdapter.getDataCount();
                        }
                        fragment.showMvList();
                        fragment.reportStat(1, 8, 2);
                    } else {
                        fragment.showErrorView();
                        fragment.reportStat(0, 8, 2);
                    }
                    fragment.mvLoading = false;
                    break;
                case RESPONSE_START_RADIO:
                    fragment.startRadio();
                    break;
                // Creates singerInfo if needed, then copies the description and counts from the
                // result, rewriting only the tabs whose count changed, keeps an existing image URL
                // and marks the info loaded. A failed result leaves songsLoaded false, so the next
                // tab switch or retry asks again.
                case REQUEST_INFOS:
                    if (SingerDetailFragment.singerInfo == null) {
                        SingerDetailFragment.singerInfo = new SingerInfo();
                    }
                    SingerProtocol.SingerInfoResult infoResult = (SingerProtocol.SingerInfoResult) msg.obj;
                    if (infoResult != null && infoResult.success) {
                        SingerDetailFragment.singerInfo.description = infoResult.info.description;
                        if (SingerDetailFragment.singerInfo.songCount != infoResult.info.songCount) {
                            SingerDetailFragment.singerInfo.songCount = infoResult.info.songCount;
                            fragment.updateTabTitle(0, infoResult.info.songCount);
                        }
                        if (SingerDetailFragment.singerInfo.albumCount != infoResult.info.albumCount) {
                            SingerDetailFragment.singerInfo.albumCount = infoResult.info.albumCount;
                            fragment.updateTabTitle(1, infoResult.info.albumCount);
                        }
                        if (SingerDetailFragment.singerInfo.mvCount != infoResult.info.mvCount) {
                            SingerDetailFragment.singerInfo.mvCount = infoResult.info.mvCount;
                            fragment.updateTabTitle(2, infoResult.info.mvCount);
                        }
                        if (TextUtils.isEmpty(SingerDetailFragment.singerInfo.imageUrl)
                                && !TextUtils.isEmpty(infoResult.info.imageUrl)) {
                            SingerDetailFragment.singerInfo.imageUrl = infoResult.info.imageUrl;
                        }
                        if (!fragment.imageLoaded) {
                            fragment.loadSingerImage();
                        }

                        SingerDetailFragment.singerInfo.singerName = infoResult.info.singerName;
                        fragment.songsLoaded = true;
                        fragment.albumAdapter.setSingerInfo(singerInfo);
                        fragment.reportStat(1, 7, 2);
                    } else {
                        fragment.reportStat(0, 7, 2);
                    }
                    break;
                // A found singer fills singerInfo, rewrites all three tab titles, leaves search
                // mode, sets the title, clears the song list and switches to the songs tab, which
                // is a change from the Integer.MIN_VALUE pseudo-tab. A failed search shows the
                // empty state only while still in search mode.
                case RESPONSE_SEARCH:
                    SingerProtocol.SingerInfoResult searchResult = (SingerProtocol.SingerInfoResult) msg.obj;
                    if (searchResult != null && searchResult.success) {
                        if (SingerDetailFragment.singerInfo == null) {
                            SingerDetailFragment.singerInfo = new SingerInfo();
                        }
                        SingerDetailFragment.singerInfo.singerId = searchResult.info.singerId;
                        fragment.albumAdapter
                                .setSingerInfo(singerInfo);
                        SingerDetailFragment.singerInfo.singerName = searchResult.info.singerName;
                        SingerDetailFragment.singerInfo.description = searchResult.info.description;
                        SingerDetailFragment.singerInfo.imageUrl = searchResult.info.imageUrl;
                        SingerDetailFragment.singerInfo.songCount = searchResult.info.songCount;
                        fragment.updateTabTitle(0, searchResult.info.songCount);
                        SingerDetailFragment.singerInfo.albumCount = searchResult.info.albumCount;
                        fragment.updateTabTitle(1, searchResult.info.albumCount);
                        SingerDetailFragment.singerInfo.mvCount = searchResult.info.mvCount;
                        fragment.updateTabTitle(2, searchResult.info.mvCount);

                        fragment.searchMode = false;
                        fragment.songsLoaded = true;

                        fragment.loadSingerImage();
                        fragment.getTitleDelegate().setTitle(singerInfo.singerName);
                        fragment.songLoading = false;
                        if(fragment.songAdapter!=null){
                            fragment.songAdapter.clear();
                        }
                        fragment.selectTab(0);
                        fragment.reportStat(1, 9, 2);
                    } else {
                        if (fragment.searchMode) {
                            fragment.showEmptyState();
                        }
                        fragment.reportStat(0, 9, 2);
                    }
                    break;
                // Posted by RequestHandler when a page request throws.
                case SHOW_ERROR_MSG:
                    fragment.showErrorView();
                    break;
                case SHOW_EMPTY_STATE:
                    fragment.showEmptyState();
                    break;
            }
        }

    }

    /**
     * Work-thread side: each case runs a blocking protocol call and posts the result to
     * ResultHandler under the same or a response code. Page cases first check the loading flag and
     * whether all items are held; their exceptions clear the flag, show the retry view and send a
     * failure statistic.
     */
    static class RequestHandler extends Handler {
        private WeakReference<SingerDetailFragment> fragmentRef;

        public RequestHandler(SingerDetailFragment fragment, Looper looper) {
            super(looper);
            fragmentRef = new WeakReference<SingerDetailFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SingerDetailFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAlive()) {
                return;
            }
            SingerProtocol.SongResult songsResult = null;
            SingerProtocol.AlbumResult albumResult = null;
            SingerProtocol.MvResult mvsResult = null;
            SingerProtocol.SingerInfoResult infoResult = null;
            switch (msg.what) {
                case REQUEST_SONGS:
                    // Songs are also skipped when the info has loaded and the adapter already
                    // holds songCount songs, for example 35 of 35.
                    if (fragment.songLoading
                            || SingerDetailFragment.singerInfo == null
                            || fragment.songAdapter == null
                            || (fragment.songsLoaded && SingerDetailFragment.singerInfo.songCount <= fragment.songAdapter.getCount())
                            || fragment.songLoading) {
                        return;
                    }
                    fragment.songLoading = true;
                    try {
                        // The source type sent with the request is 2, or 7 when the arguments mark
                        // an entry from search.
                        String sourceType = "2";
                        if (fragment.getArguments() != null) {
                            if (fragment.getArguments().getBoolean(
                                    "statis_from_search_key")) {
                                sourceType = "7";// 搜索进来的
                            }
                        }
                        // Asks for the page after the last successful one; songPage itself changes
                        // only in ResultHandler.
                        songsResult = SingerProtocol.getSongs(fragment
                                .getContext(), SingerDetailFragment.singerInfo.singerId,
                                SingerDetailFragment.singerInfo.singerName, fragment.songPage + 1,
                                        fragment.getSourcePath() + "", sourceType);
                        // The song result is posted only after waitForFragmentFirstStart returns.
                        fragment.waitForFragmentFirstStart();
                        fragment.resultHandler.obtainMessage(REQUEST_SONGS, songsResult).sendToTarget();
                    } catch (Exception e) {
                        fragment.songLoading = false;
                        e.printStackTrace();
                        fragment.resultHandler.sendEmptyMessage(SHOW_ERROR_MSG);
                        fragment.reportStat(0, 8, 1);
                    }
                    break;
                case REQUEST_ALBUMS:
                    if (fragment.albumLoading
                            || (fragment.albumAdapter != null && fragment.albumsLoaded
                                    && SingerDetailFragment.singerInfo != null
                                    && SingerDetailFragment.singerInfo.albumCount <= fragment.albumAdapter
                                    .getDataCount())) {
                        return;
                    }
                    fragment.albumLoading = true;
                    try {
                        albumResult = SingerProtocol.getAlbums(
                                SingerDetailFragment.singerInfo.singerId, fragment.albumPage + 1);
                        fragment.resultHandler.obtainMessage(REQUEST_ALBUMS, albumResult).sendToTarget();
                    } catch (Exception e) {
                        fragment.albumLoading = false;
                        e.printStackTrace();
                        fragment.resultHandler.sendEmptyMessage(SHOW_ERROR_MSG);
                        fragment.reportStat(0, 8, 2);
                    }
                    break;
                case REQUEST_MVS:
                    if (fragment.mvLoading
                            || (fragment.mvAdapter != null
                                    && SingerDetailFragment.singerInfo != null
                                    && fragment.mvsLoaded
                                    && SingerDetailFragment.singerInfo.mvCount <= fragment.mvAdapter
                                    .getDataCount())) {
                        return;
                    }
                    fragment.mvLoading = true;
                    try {
                        mvsResult = SingerProtocol.getMvs(
                                SingerDetailFragment.singerInfo.singerId, SingerDetailFragment.singerInfo.singerName,
                                fragment.mvPage + 1);
                        fragment.resultHandler.obtainMessage(REQUEST_MVS, mvsResult).sendToTarget();
                    } catch (Exception e) {
                        fragment.mvLoading = false;
                        e.printStackTrace();
                        fragment.resultHandler.sendEmptyMessage(SHOW_ERROR_MSG);
                        fragment.reportStat(0, 8, 2);
                    }
                    break;
                // Info failures are only reported: no error view is shown and songsLoaded stays
                // false.
                case REQUEST_INFOS:
                    try {
                        infoResult = SingerProtocol
                                .getSingerInfo(SingerDetailFragment.singerInfo.singerId);
                        fragment.resultHandler.obtainMessage(REQUEST_INFOS, infoResult)
                                .sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                        fragment.reportStat(0, 7, 2);
                    }
                    break;
                // With no id passed the keyword is searched, otherwise the id is looked up; both
                // answers go back as RESPONSE_SEARCH, and an exception shows the empty state.
                case REQUEST_SEARCH:
                    try {
                        if (fragment.singerIdSearch == Integer.MIN_VALUE) {
                            infoResult = SingerProtocol
                                    .searchSinger(fragment.searchKeyword);
                        } else {
                            infoResult = SingerProtocol
                                    .getSingerInfo(fragment.singerIdSearch);
                        }
                        fragment.resultHandler.obtainMessage(RESPONSE_SEARCH, infoResult)
                                .sendToTarget();
                    } catch (Exception e) {
                        fragment.reportStat(0, 9, 2);
                        e.printStackTrace();
                        fragment.resultHandler.obtainMessage(SHOW_EMPTY_STATE).sendToTarget();
                    }
                    break;
                // Plays the songs copied by clickListener from index 0 through playAllWithCycle.
                case PLAY_ALL:
                    PlaybackServiceUtil.playAllWithCycle(fragment.getApplicationContext(), fragment.selectedSongs, 0, -3L);
                    break;
                // The name fetch happens here, off the main thread; the radio itself starts from
                // ResultHandler.
                case REQUEST_START_RADIO:
                    fragment.loadSingerName();
                    fragment.resultHandler.obtainMessage(RESPONSE_START_RADIO)
                            .sendToTarget();
                    break;
            }

        }

    }

    /**
     * Builds a realtime statistic from the given state, menu id and condition, with type 22,
     * adding the url, error code and timing of SingerProtocol's last request when there is one;
     * exceptions while reading those are ignored so the record is still sent. Callers pass state 1
     * on success and 0 on failure.
     */
    private void reportStat(int state, int menu, int condition) {
        StatisData data = new StatisData();
        data.setMenuId(menu);
        data.setState(state);
        data.setType(22);
        if (SingerProtocol.getLastRequest() != null) {
            try {
                data.setUrl(SingerProtocol.getLastRequest().getUrl());
                data.setErrorCode(SingerProtocol.getLastRequest().getErrorCode());
                data.setStartTime(SingerProtocol.getLastRequest().getStartTime());
                data.setEndTime(SingerProtocol.getLastRequest().getEndTime());
            } catch (Exception e) {
            }
        }
        data.setCondition(condition);
        StatisSender
                .send(new KGStatisticsRealtimeSend(getApplicationContext(),
                        data));
    }

    /**
     * Disk path of the cached singer image, set by loadSingerImage and passed to the description
     * dialog; it stays empty until an image URL is known.
     */
    private String imagePath = ""; // 保存图片路径
    private AsyncImageLoader imageLoader;
    /**
     * Set once a bitmap reaches the image view, either at once from the loader or later through
     * its callback; while false, song pages, info results and tab switches try the load again.
     */
    private boolean imageLoaded = false;
    private RadioController radioController;
    private boolean singerNameLoaded = false;

    /**
     * Shows the title bar once the list is past its first item or the layout has scrolled past the
     * threshold, hides it otherwise, and asks for the next page whenever the last item is on
     * screen.
     */
    private class SingerScrollListener extends KGScrollHeadListener {
        public SingerScrollListener(KGScrollRelateLayout scrollLayout, ListImageLoader listImageLoader) {
            super(scrollLayout);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            super.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
            if (firstVisibleItem > 0
                    || scrollLayout.getScrollY() >= headerHeightThreshold) {
                SingerDetailFragment.this.showTitleBar();
            } else {
                View v = view.getChildAt(0);

                if (v != null
                        && v.getTop() < -headerHeightThreshold
                        && SingerDetailFragment.this.headerHeightThreshold != 0
                        && scrollLayout.getScrollY() >= headerHeightThreshold) {
                    SingerDetailFragment.this.showTitleBar();
                } else {
                    SingerDetailFragment.this.hideTitleBar();
                }
            }
            // First visible 20 plus 12 visible reaches a total of 32, so retryLoad runs; this also
            // happens for any list short enough to fit on screen.
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                SingerDetailFragment.this.retryLoad();
            }
        }
    }

    /**
     * Builds the sized image URL, names the cache file by a hash of that URL under the singer
     * image directory and asks the loader for it; a bitmap returned at once is shown, otherwise
     * the default image stays until the callback delivers one. Nothing happens without a singer or
     * a URL.
     */
    private void loadSingerImage() {
        if (singerInfo != null) {
            String url;
            if(singerInfo.imageUrl == null){
                url = "";
            }else{
                url = ImageUrlHelper.buildUrl(getContext(), singerInfo.imageUrl, 1, true);
            }
            if (!TextUtils.isEmpty(url)) {
                String filename = DeviceIdUtil.toHashName(url);
                imagePath = Constants.SINGER_IMAGE_DIR + filename;
                Bitmap bitmap = imageLoader.load(url,
                        imagePath, new ImageLoadListener() {
                            public void imageLoaded(Bitmap bitmap,
                                                    String imageUrl) {
                                imageLoaded = true;
                                singerImage.setImageBitmap(bitmap);
                            }
                        });
                if (bitmap != null) {
                    imageLoaded = true;
                    singerImage.setImageBitmap(bitmap);
                } else {
                    singerImage.setImageResource(R.drawable.singer_default_image);
                }
            }
        }
    }

    @Override
    protected void onSkinColorChanged() {
        super.onSkinColorChanged();
        SkinUtil.updateSkinColor(getContext());
        if (tabIndicator != null) {
            tabIndicator.updateSkin(getActivity());
        }
    }

    /**
     * Taps on the tab indicator take the same path as switches made in code.
     */
    @Override
    public void switchTab(int position) {
        this.selectTab(position);
    }

    /**
     * Turns every loaded MV into a playable MV with the current source path and starts the list at
     * the tapped one; the start index is found by hash, so with duplicate hashes the last match
     * wins.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        BackgroundServiceUtil.trace(new TraceTask(getContext(),
                TraceEvents.SINGER_MV_CLICK.withSource(sourcePath)));
        SingerMv selectedMv = mvAdapter
                .getItem(position - mvListView.getHeaderViewsCount());

        if (selectedMv != null) {
            int playPos = 0;
            ArrayList<MV> mvList = new ArrayList<MV>();
            for (int i = 0; i < mvAdapter.getData().size(); i++) {
                SingerMv smv = mvAdapter.getData()
                        .get(i);
                MV playMv = new MV(getSourcePath() + "");
                playMv.setMvName(smv.mvName);
                playMv.setSingerName(smv.singerName);
                playMv.setMvHash(smv.mvHash);
                playMv.setImageUrl(smv.imageUrl);
                playMv.setSourcePath(getSourcePath() + "");
                if (selectedMv.mvHash.equals(playMv.getMvHash())) {
                    playPos = i;
                }
                mvList.add(playMv);
            }
            MvOperator mvOperator = new MvOperator(SingerDetailFragment.this);
            mvOperator.playMvList(mvList, getSourcePath() + "", playPos);
        }
    }

    /**
     * Handles the three actions registered in onActivityCreated: a list change clears the playing
     * mark, a stop broadcast carrying a hash and an extension marks that song, and a local audio
     * change marks again which songs exist locally.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            // 收到广播后进行处理
            String action = intent.getAction();
            if ("com.zaltatro.android.music.listchanged".equals(action)) {
                // 通知歌曲列表修改了
                notifyDataSetChanged(songAdapter);
                // 清除正在播放的痕迹
                songAdapter.clearPlayingState();
            } else if ("com.zaltatro.android.music.changeto_stopstate".equals(action)) {
                // 广播会携带相应的hash和extname过来
                String hashValue = intent
                        .getStringExtra("currentplayhashvalue");
                String extnameValue = intent
                        .getStringExtra("currentplayextname");
                // 不为空就修改为播放
                if (hashValue != null && extnameValue != null) {
                    songAdapter.setPlayingSong(hashValue, extnameValue);
                }
                notifyDataSetChanged(songAdapter);
            } else if ("com.zaltatro.android.action.local_audio_change".equals(action)) {
                ScanUtil.setupLocalMarkByNetSong(songAdapter.getSongList());
                songAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Reads the shared static singerInfo, so it returns the name of whichever singer page set it
     * last, or null before any did.
     */
    public static String getSingerName() {
        return singerInfo != null ? singerInfo.singerName : null;
    }

    /**
     * Plain song loads need no handling here; only channel songs are used.
     */
    @Override
    public void onSongsLoaded(KGSong[] songs) {
    }

    /**
     * Null songs show an empty toast and an empty array shows a message; otherwise the stored
     * channel songs are cleared before the singer radio songs start playing.
     */
    @Override
    public void onChannelSongsLoaded(KGSong[] songs, int fmId, int fmType) {
        if (songs == null) {
            showToast("");
        } else if (songs.length == 0) {
            showToast("该歌手电台中没有歌曲");
        } else {
            OnlineUtil.setChannelSongs(new KGSong[]{});
            PlaybackServiceUtil.playChannelMusic(getContext(), songs, -4L);
        }
    }

}
