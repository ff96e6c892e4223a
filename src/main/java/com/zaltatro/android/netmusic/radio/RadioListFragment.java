/*
 * Shows the radio page: a category column, a home view with recently played channels and
 * recommended channels, and per-category channel lists. Loading starts on a work looper, where
 * WorkHandler message 1 calls loadChannels; it reads channels from memory or RadioChannelLoader,
 * builds the categories, reads history and posts codes to UiHandler. RadioNetworkOperator
 * callbacks save fetched channels and songs through ChannelDao and post recommendation lists as
 * UiHandler message 5. UiHandler codes switch the screen between progress, retry and the lists.
 * Static fields hold the channel list, history, playing channel and load flags, so they outlive
 * any one instance and are shared with the static recordHistory and addHistory; a broadcast
 * receiver keeps play status and display names in step with the playback service.
 */
package com.zaltatro.android.netmusic.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zaltatro.android.R;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.widget.KGGridListView;
import com.zaltatro.android.common.widget.VerticalListView;
import com.zaltatro.android.netmusic.discovery.ui.SpeedScrollListener;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.statistics.StatisSender;
import com.zaltatro.common.statistics.entity.StatisData;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.ListViewUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.framework.database.ChannelDao;
import com.zaltatro.framework.netmusic.bean.radio.ChannelClass;
import com.zaltatro.framework.netmusic.channel.entity.ChannelSongsEntity;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.statistics.easytrace.TraceEvents;
import com.zaltatro.framework.statistics.easytrace.task.RadioTraceTask;
import com.zaltatro.framework.statistics.easytrace.task.SimpleTraceTask;
import com.zaltatro.framework.statistics.realtime.KGStatisticsRealtimeSend;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

/**
 * Implements RadioNetworkCallback, so the operator's results come back through onChannelsLoaded,
 * onSongsLoaded, onRecommendChannelsLoaded and onFillCompleted. None of these touches a view; any
 * screen change they cause goes through uiHandler.
 */
public class RadioListFragment extends DelegateFragment implements
        RadioNetworkOperator.RadioNetworkCallback {

    /**
     * Rebuilt by buildChannelClasses with the "主页" entry at index 0, then one entry per distinct
     * class name; updateClassList hands it to classAdapter.
     */
    private ArrayList<ChannelClass> channelClasses = null;
    /**
     * Static, so it survives across instances: loadChannels copies it instead of asking the loader
     * again when it is non-empty, showRecommendChannels refills it from channels, and findChannel
     * searches it.
     */
    public static ArrayList<Channel> allChannels = new ArrayList<Channel>();
    /**
     * Working list for this instance, filled by loadChannels and extended by onFillCompleted with
     * recommendation channels not yet present; onChannelsLoaded compares it with fresh results to
     * decide which stored channels to delete.
     */
    private ArrayList<Channel> channels = new ArrayList<Channel>();
    /**
     * The home view's recommendation list shown in mainList; refilled in showRecommendChannels,
     * searched by findRecChannel, and checked in onChannelsLoaded so its channels are kept in the
     * database.
     */
    private ArrayList<Channel> recommendChannels = new ArrayList<Channel>();
    /**
     * Set in onFillCompleted to the local channels plus newly added ones; showRecommendChannels
     * passes it once to requestSaveChannels.
     */
    private ArrayList<Channel> newRecChannels = null;

    /**
     * Channels of the selected class other than "主页", rebuilt by showCategoryChannels from
     * allChannels.
     */
    private ArrayList<Channel> categoryChannels = null;
    /**
     * Channel objects matching channelHistory entries, in history order; the more button passes
     * this whole list to ChannelHistoryListFragment.
     */
    private ArrayList<Channel> historyChannels = null;
    /**
     * Holds the first three of historyChannels when there are more than three.
     */
    private ArrayList<Channel> topChannels = null;

    /**
     * Static id-and-type records of played channels, newest first: addHistory inserts at index 0
     * and loadHistory replaces the whole list from ChannelDao.
     */
    private static ArrayList<ChannelHistory> channelHistory = null;
    /**
     * When false, loadHistory returns at once and the in-memory history is kept.
     */
    public static boolean shouldLoadHistory = true;
    /**
     * Set from the clicked class's id; within this class it is read only by the log message in
     * addHistory.
     */
    private static int selectedClass = 0;
    /**
     * The channel whose play status the fragment keeps up to date; both adapter listeners,
     * syncPlayingChannel and updateDisplayName reassign or clear it.
     */
    public static Channel playingChannel = null;
    /**
     * While true, loadRecChannels goes straight to the network; onRecommendChannelsLoaded clears
     * it once it receives at least one non-null channel.
     */
    private static boolean recommendPending = true;
    /**
     * Set true by recAdapter's selection listener and false by mainAdapter's.
     */
    public static boolean showingRecommend = false;
    /**
     * Until true, selectClass shows the empty view on the home class and showRecommendChannels
     * keeps issuing network requests; it becomes true right after requestSaveChannels.
     */
    private static boolean recInitialized = false;
    /**
     * Set by recordHistory; the queuechanged broadcast rebuilds the history section when it is
     * set, then clears it.
     */
    private static boolean pendingHistoryUpdate = false;

    private LinearLayout headerLayout = null;
    private LinearLayout emptyLayout = null;
    private LinearLayout progressLayout = null;
    private LinearLayout errorLayout = null;
    private Button retryButton = null;

    private WorkHandler workHandler = null;
    private UiHandler uiHandler = null;

    private VerticalListView categoryList = null;
    private ListView mainList = null;
    private ListView historyList = null;
    private ListView recList = null;

    private Button moreButton = null;
    private RelativeLayout historySection = null;
    private RelativeLayout mainSection = null;

    private ChannelClassAdapter classAdapter = null;
    private ChannelListAdapter mainAdapter = null;
    private ChannelListAdapter recAdapter = null;

    /**
     * Reads channels and recommendations from local storage; onChannelsLoaded and onFillCompleted
     * create their own loaders instead of reusing this one.
     */
    private RadioChannelLoader channelLoader = null;
    private RadioNetworkOperator radioPresenter = null;

    /**
     * Name of the selected class; "主页" selects the home view and any other name a category list,
     * compared with equals in several methods.
     */
    private String currentClassName = "主页";
    /**
     * Computed once in onActivityCreated and passed to both adapters, the loaders and the trace
     * tasks.
     */
    private String sourcePath;

    private Channel pendingChannel = null;

    /**
     * One loader shared by both adapters; either list scrolling too fast pauses it for both, and a
     * return to normal speed resumes it.
     */
    private ImageLoader scrollLoader;

    /**
     * Only when checkNetworkAvailable passes does a retry show progress and queue loadChannels on
     * the work looper; otherwise the toast or offline dialog raised by that check is the whole
     * response.
     */
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkNetworkAvailable()) {
                showProgress();
                workHandler.sendEmptyMessage(1);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.radio_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are only looked up here; listeners and adapters are attached in onActivityCreated,
        // which uses these fields.
        super.onViewCreated(view, savedInstanceState);

        headerLayout = (LinearLayout) view.findViewById(R.id.titlebar);
        emptyLayout = (LinearLayout) view.findViewById(R.id.layout_empty);

        progressLayout = (LinearLayout) view.findViewById(R.id.layout_loading);
        errorLayout = (LinearLayout) view.findViewById(R.id.layout_error);
        // The retry button is looked up inside errorLayout, so it belongs to the error view shown
        // by showRetry.
        retryButton = (Button) errorLayout.findViewById(R.id.retry_button);

        // Looked up through the fragment's own findViewById rather than the view passed in.
        categoryList = (VerticalListView) findViewById(R.id.channel_category_list);
        mainList = (ListView) view.findViewById(R.id.channel_list);
        historyList = (ListView) view.findViewById(R.id.history_list);
        // The footer is added before setAdapter is called on this list in onActivityCreated, so
        // the adapter is wrapped with the footer from the start.
        historyList.addFooterView(createFooterView());

        historySection = (RelativeLayout) view.findViewById(R.id.history_custom_list_title);
        recList = (ListView) view.findViewById(R.id.history_custom_list);
        moreButton = (Button) view.findViewById(R.id.history_custom_list_more);
        mainSection = (RelativeLayout) view.findViewById(R.id.main_custom_list_title);

        // Sends the page-shown trace event through the background service each time the view is
        // created.
        SimpleTraceTask trace = new SimpleTraceTask(getContext(),
                TraceEvents.RADIO_PAGE_SHOW);
        BackgroundServiceUtil.trace(trace);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Title setup runs first, before any handler or adapter is built.
        initTitle();

        // 数据请求
        workHandler = new WorkHandler(getWorkLooper(), this);
        // Built without a looper argument, so it binds to the thread running onActivityCreated,
        // the main thread; WorkHandler uses getWorkLooper, which keeps loadChannels and its
        // database reads off that thread.
        uiHandler = new UiHandler(this);

        // Adapter 列表，电台分类
        classAdapter = new ChannelClassAdapter(getContext());

        // 列表
        scrollLoader = new ImageLoader(getActivity(),
                Constants.IMAGE_CACHE_DIR);
        // Computed once here and reused; the operator below calls getSourcePath again when it is
        // first created.
        sourcePath = getSourcePath();

        // The returned boolean tells the adapter whether to start playing the tapped channel.
        // Status "1" only makes it playingChannel and resets the previous one to "0"; "2" or "3"
        // toggles pause or play through playChannel; any other status replaces playingChannel and
        // returns true.
        mainAdapter = new ChannelListAdapter(this, sourcePath, new ChannelListener() {
            @Override
            public void onRefresh() {
                // 刷新
                uiHandler.sendEmptyMessage(2);
            }

            @Override
            public boolean onChannelSelected(Channel current) {
                // Marks the latest selection as made from the main list; recAdapter's listener
                // sets the opposite value.
                showingRecommend = false;
                boolean needPlay = false;
                if ("1".equals(current.getPlayStatus()))
                {
                    // 设置正在播放的项目
                    if (playingChannel != null)
                        playingChannel.setPlayStatus("0");
                    playingChannel = current;
                } else {
                    // A pending channel that matches the tapped one by id and type flips between
                    // "2" and "3"; any other pending channel is reset to "0" and dropped.
                    if (pendingChannel != null) {
                        // 已经有被标识为等待状态的电台
                        if (pendingChannel.getFmId() == current.getFmId()
                                && pendingChannel.getFmType() == current.getFmType()) {
                            // 识别是否是同一个等待的电台
                            if ("2".equals(pendingChannel.getPlayStatus()))
                                pendingChannel.setPlayStatus("3");
                            else
                                pendingChannel.setPlayStatus("2");
                        } else {
                            // 不是同一个电台，去除等待标记
                            pendingChannel.setPlayStatus("0");
                            pendingChannel = null;
                        }
                    }

                    // updatePlayingState sets "2" while the service plays and "3" when it is
                    // paused or not initialized, so a tap on such a channel toggles the current
                    // stream instead of starting a new one. Example: status "2" while playing
                    // leads playChannel to pause and send a RADIO_PAUSE trace.
                    if ("2".equals(current.getPlayStatus()) || "3".equals(current.getPlayStatus())) {
                        playChannel(current);
                    } else {
                        // The previous playing channel is reset to "0" before the tapped one takes
                        // its place, so at most that one reference carries a status set here.
                        if (playingChannel != null) {
                            playingChannel.setPlayStatus("0");
                        }

                        playingChannel = current;
                        needPlay = true;
                    }
                }

                return needPlay;
            }
        }, scrollLoader);
        // Grid item taps in the main list open the channel's song list through
        // channelClickListener.
        mainAdapter.setOnGridItemClickListener(channelClickListener);

        // Same rules as the main list's listener but without the pending-channel step; it also
        // marks the selection as made from the recently played list.
        recAdapter = new ChannelListAdapter(this, sourcePath, new ChannelListener() {
            @Override
            public void onRefresh() {
                // 刷新
                uiHandler.sendEmptyMessage(4);
            }

            @Override
            public boolean onChannelSelected(Channel current) {

                showingRecommend = true;
                boolean needPlay = false;

                if ("1".equals(current.getPlayStatus()))
                {
                    if (playingChannel != null)
                        playingChannel.setPlayStatus("0");
                    playingChannel = current;
                } else if ("2".equals(current.getPlayStatus()) || "3".equals(current.getPlayStatus())) {
                    playChannel(current);
                } else {
                    if (playingChannel != null)
                        playingChannel.setPlayStatus("0");
                    playingChannel = current;
                    needPlay = true;
                }

                return needPlay;
            }
        }, scrollLoader);

        // The false flag and sourcePath are passed the same way to every loader this class
        // creates.
        channelLoader = new RadioChannelLoader(getContext(), false, sourcePath);
        // One operator, and so one thread, for the fragment's life: the view is made again on return.
        if (radioPresenter == null)
            radioPresenter = new RadioNetworkOperator(getContext(), getSourcePath());
        // The callback is set again on every onActivityCreated, even when the operator is reused,
        // so results reach the listeners created for the current view.
        radioPresenter.setCallback(this);

        // Category taps go to classClickListener, which switches between the home view and a
        // category list.
        categoryList.setOnItemClickListener(classClickListener);
        mainList.setOnItemClickListener(new ItemClickListener());

        // The same listener serves the initial failure and any later failure reported through
        // UiHandler message 3.
        retryButton.setOnClickListener(refreshClickListener);

        // Pausing the shared image loader during fast flings and resuming it at normal speed keeps
        // image requests from piling up for rows that scroll past.
        mainList.setOnScrollListener(new SpeedScrollListener() {
            @Override
            public void onSpeedStateChanged(int state) {
                if (state == SPEED_OK) {
                    Logger.debug("BLUE", "speed state ok");
                    scrollLoader.resume();
                } else if (state == SPEED_TOO_FAST) {
                    scrollLoader.pause();
                    Logger.debug("BLUE", "speed state too fast");
                }
            }
        });

        // historyList shares mainAdapter, so its taps go to mainAdapter.handleItemClick;
        // subtracting the header count turns a list position into an adapter index. Example: with
        // one header, position 3 becomes index 2.
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mainAdapter.handleItemClick(view, position -
                        historyList.getHeaderViewsCount());
            }
        });

        historyList.setOnScrollListener(new SpeedScrollListener() {
            @Override
            public void onSpeedStateChanged(int state) {
                if (state == SPEED_OK) {
                    Logger.debug("BLUE", "speed state ok");
                    scrollLoader.resume();
                } else if (state == SPEED_TOO_FAST) {
                    scrollLoader.pause();
                    Logger.debug("BLUE", "speed state too fast");
                }
            }
        });

        // Taps in the recently played list go to recAdapter, whose listener marks showingRecommend
        // true.
        recList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                recAdapter.handleItemClick(view, position -
                        recList.getHeaderViewsCount());
            }
        });

        // Opens the full history page after sending a trace event.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 统计
                SimpleTraceTask trace = new SimpleTraceTask(getContext(),
                        TraceEvents.RADIO_HISTORY_MORE_CLICK);
                BackgroundServiceUtil.trace(trace);
                Bundle bundleHistory = new Bundle();
                // Passes the whole historyChannels list, not the three rows in topChannels.
                bundleHistory.putParcelableArrayList("channel_history_list", historyChannels);
                startFragment(ChannelHistoryListFragment.class,
                        bundleHistory);
            }
        });

        // mainList and historyList share mainAdapter; selectClass and showCategoryChannels decide
        // which of the two is visible, and so whether the adapter's current list appears as home
        // recommendations or as a category.
        categoryList.setAdapter(classAdapter);

        mainList.setAdapter(mainAdapter);
        historyList.setAdapter(mainAdapter);
        recList.setAdapter(recAdapter);

        // Registered here and unregistered in onDestroyView, matching the view's lifetime.
        registerPlaybackReceiver();
        
        // 开始加载队列消息
        showProgress();
        // Starts the first load on the work looper with the progress view already showing.
        workHandler.sendEmptyMessage(1);

    }

    /**
     * Does nothing unless the playback service is initialized. While the service is loading it
     * only shows a reminder toast; otherwise it pauses when playing or plays when paused, sending
     * a trace with the channel name and the matching event.
     */
    private void playChannel(Channel current) {

        if (PlaybackServiceUtil.isInitialized()) {
            if (PlaybackServiceUtil.isInLoadingMode()) {
                // 正在缓冲
                showToast(R.string.channel_load_remind);
            } else {
                // 暂停或者播放
                if (PlaybackServiceUtil.isPlaying()) {
                    PlaybackServiceUtil.pause();
                    /**
                     * 统计用户点击暂停radio事件
                     */
                    RadioTraceTask trace;
                    trace = new RadioTraceTask(current.getFmName(), sourcePath, TraceEvents.RADIO_PAUSE);
                    BackgroundServiceUtil.trace(trace);

                } else {
                    PlaybackServiceUtil.play();
                    /**
                     * 统计用户播放radio事件
                     */
                    RadioTraceTask trace;
                    trace = new RadioTraceTask(current.getFmName(), sourcePath, TraceEvents.RADIO_PLAY);
                    BackgroundServiceUtil.trace(trace);

                }
            }

            // Runs after either branch, including the loading toast, so status "2" or "3" follows
            // the service's current state.
            updatePlayingState();
        }

    }

    /**
     * Listens for metadata, play-state and queue changes; playbackReceiver maps each action to its
     * own update.
     */
    private void registerPlaybackReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltatro.android.music.metachanged");
        filter.addAction("com.zaltatro.android.music.playstatechanged");
        filter.addAction("com.zaltatro.android.music.queuechanged");

        registerReceiver(playbackReceiver, filter);
    }

    /**
     * Returns true only when the network is available and the app is in online mode; a missing
     * network shows a toast and offline mode shows a dialog, and both return false.
     */
    protected boolean checkNetworkAvailable() {
        boolean canUse = false;

        if (!FileUtil.isNetworkAvailable(getContext())) {
            showToast(R.string.no_network);
        } else if (!AppSettings.isOnlineMode()) {
            FileUtil.showOfflineDialog(getContext());
        } else {
            canUse = true;
        }

        return canUse;
    }

    /**
     * Runs on the work looper through WorkHandler message 1. It fills channels, reports whether
     * cached channels existed, builds categories and then either posts UI message 1 and continues
     * with recommendations, or posts retry message 3 when nothing is cached.
     */
    private void loadChannels() {

        // Without network or in offline mode the retry view is posted and nothing is read.
        if (!FileUtil.isNetworkAvailable(getContext())) {
            uiHandler.sendEmptyMessage(3);
            return;
        }

        if (!AppSettings.isOnlineMode()) {
            uiHandler.sendEmptyMessage(3);
            return;
        }

        // When allChannels is empty, channels is replaced by the loader's list object rather than
        // filled.
        if (channels != null && channels.size() > 0)
            channels.clear();

        // 本地电台
        if (allChannels != null && allChannels.size() >= 1) // 如果内存中已经存在，则不再重新加载
            channels.addAll(allChannels);
        else
            channels = channelLoader.getChannels();

        // State 1 means the cache had channels and 0 means it was empty; condition is 1 in both
        // reports.
        if (channels.size() > 0) {
            reportRealtimeStat(1, 1);
        } else {
            // 缓存中电台列表为空
            reportRealtimeStat(0, 1);
        }
        // 电台分类
        buildChannelClasses();

        // 客户端本地有缓存的情况，先刷新页面，再联网处理
        if (channels != null && channels.size() > 0) {
            // 最近播放的历史数据
            loadHistory(); // 内部判断是否需要加载一次数据
            // Called before any UI message is posted, in both branches.
            waitForFragmentFirstStart();
            // 更新页面
            uiHandler.sendEmptyMessage(1);
            // 加载推荐数据，本地没有时联网请求
            loadRecChannels();

        } else {
            // With no cached channels, the retry view is shown and no recommendation request is
            // made.
            waitForFragmentFirstStart();
            uiHandler.sendEmptyMessage(3);
        }

    }

    /**
     * While recommendPending is set, or when local storage has no recommendations, it asks the
     * network and returns; results arrive at onRecommendChannelsLoaded. Otherwise it posts the
     * local list as UI message 5.
     */
    private void loadRecChannels() {

        if (recommendPending) {
            radioPresenter.requestRecommendChannels();
            return;
        }

        ArrayList<Channel> recChannelList = new ArrayList<Channel>();
        recChannelList = channelLoader.getRecommendChannels();

        if (recChannelList != null && recChannelList.size() >= 1) {

            for (int i = 0; i < recChannelList.size(); i++) {
                for (int j = 0; j < channels.size(); j++) {
                    if (recChannelList.get(i).getFmId() == channels.get(j)
                            .getFmId()
                            && recChannelList.get(i).getFmType() == channels.get(
                            j).getFmType()) {
                        // Replacing at the same index keeps the order and swaps in the object
                        // already held in channels, so play status and listen counts set on one
                        // object show in both lists. Example: if rec[2] and channels[5] share id
                        // and type, rec[2] becomes channels[5].
                        recChannelList.remove(i);
                        recChannelList.add(i, channels.get(j));
                        break;
                    }
                }
            }

            Message msg = uiHandler.obtainMessage();
            msg.what = 5;
            msg.obj = recChannelList;
            // Dropping any queued message 5 first means only the newest recommendation list is
            // shown.
            uiHandler.removeMessages(5);
            uiHandler.sendMessage(msg);
        } else {
            radioPresenter.requestRecommendChannels();
        }

    }


    /**
     * Static so playback code can record a channel without a fragment instance; it prefers the
     * matching object from allChannels over the one passed in, then marks the history section for
     * refresh on the next queuechanged broadcast.
     */
    public static void recordHistory(Channel channel) {

        Channel mChannel = findChannel(channel.getFmId(), channel.getFmType());
        if (mChannel == null) {
            addHistory(channel);
        } else {
            addHistory(mChannel);
        }
        pendingHistoryUpdate = true;
    }

    /**
     * 添加历史电台
     *
     * @param channel
     */
    public static void addHistory(Channel channel) {

        // A null channel or one with class id -1 is not recorded. Otherwise the record is saved
        // through ChannelDao and put at the front of channelHistory, created on first use; any
        // exception ends the method silently.
        Logger.info("添加电台历史记录");
        try {
            if (channel == null || channel.getClassId() == -1) {
                Logger.info("添加电台历史记录--失败 +mSelectedClass: "
                        + selectedClass);
                return;
            }

            if (channelHistory == null) {
                Logger.info("添加电台历史记录--创建数组");
                channelHistory = new ArrayList<ChannelHistory>();
            }

            ChannelHistory history = new ChannelHistory();
            history.setFmId(channel.getFmId());
            history.setFmType(channel.getFmType());

            // contains and remove use ChannelHistory's equals; when an equal entry exists it is
            // removed, so the insert at index 0 moves it to the front instead of adding a
            // duplicate.
            if (!channelHistory.contains(history)) {
                Logger.info("更新电台历史记录--!!!");
            } else {
                channelHistory.remove(history);
            }

            // 添加历史记录
            ChannelDao.getInstance().saveChannelHistory(channel, 1);

            // Index 0 holds the newest entry, which is the order buildHistoryChannels keeps when
            // it maps records to channels.
            channelHistory.add(0, history);

        } catch (Exception ex) {

        }
    }


    /**
     * Skipped while shouldLoadHistory is false. Otherwise it replaces channelHistory with the
     * database list and removes later records whose id and type repeat an earlier one, keeping the
     * first occurrence.
     */
    private void loadHistory() {

        if (shouldLoadHistory == false)
            return;

        if (channelHistory == null) {
            channelHistory = new ArrayList<ChannelHistory>();
        } else {
            channelHistory.clear();
        }

        channelHistory = ChannelDao.getInstance().getChannelHistory();
        // Duplicates are only possible with two or more records, and a null result leaves
        // channelHistory null.
        if (channelHistory != null && channelHistory.size() > 1) {
            // 去除重复的记录
            for (int i = 0; i < channelHistory.size() - 1; i++) {
                for (int j = i + 1; j < channelHistory.size(); j++) {
                    if (channelHistory.get(i).getFmId() == channelHistory
                            .get(j).getFmId()
                            && channelHistory.get(i).getFmType() == channelHistory
                            .get(j).getFmType()) {
                        // Decrementing j re-checks the element that slid into slot j. Example:
                        // [A,B,A,A] with i=0 removes index 2, giving [A,B,A], then checks index 2
                        // again and removes it, giving [A,B].
                        channelHistory.remove(j);
                        j--;
                    }
                }
            }
        }
    }

    /**
     * Linear search of allChannels by id and type; returns the first match, or null when the list
     * is empty or holds no match.
     */
    public static Channel findChannel(int fmId, int fmType) {
        Channel channel = null;
        try {

            if (allChannels != null && allChannels.size() > 0) {
                for (int i = 0; i < allChannels.size(); i++) {
                    if (allChannels.get(i).getFmId() == fmId
                            && allChannels.get(i).getFmType() == fmType)
                        return allChannels.get(i);
                }
                return null;
            } else {
                return null;
            }

        } catch (Exception ex) {

        }

        return channel;

    }

    /**
     * Same search as findChannel but over this instance's recommendChannels, so it finds the
     * object shown on the home view.
     */
    private Channel findRecChannel(int fmId, int fmType) {
        Channel channel = null;
        try {

            if (recommendChannels != null && recommendChannels.size() > 0) {
                for (int i = 0; i < recommendChannels.size(); i++) {
                    if (recommendChannels.get(i).getFmId() == fmId
                            && recommendChannels.get(i).getFmType() == fmType)
                        return recommendChannels.get(i);
                }
                return null;
            } else {
                return null;
            }

        } catch (Exception ex) {

        }

        return channel;

    }

    /**
     * Copies listen counts from the second list onto matching entries of setChannels in place and
     * returns setChannels; a null or empty setChannels comes back unchanged. The parameter
     * channels hides the field of the same name. Example: history holding id 5 with count "321"
     * sets "321" on the recommended id 5.
     */
    private ArrayList<Channel> mergeStatus(ArrayList<Channel> setChannels,
                                           ArrayList<Channel> channels) {

        if (setChannels == null || setChannels.size() <= 0)
            return setChannels;

        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            for (int j = 0; j < setChannels.size(); j++) {
                Channel setChannel = setChannels.get(j);
                if (channel.getFmId() == setChannel.getFmId()
                        && channel.getFmType() == setChannel.getFmType()) {
                    setChannel.setListenCount(channel.getListenCount());
                    break;
                }
            }
        }
        return setChannels;
    }

    /**
     * Runs on the main thread from UI message 5. It rebuilds allChannels from channels, syncs play
     * status and, on the home view, fills the recently played and recommendation lists; it then
     * refreshes the display name and, until recInitialized is set, sends the network requests.
     */
    private void showRecommendChannels(ArrayList<Channel> recChannel) {

        if (allChannels != null && allChannels.size() > 0)
            allChannels.clear();

        // channels may by now include channels appended by onFillCompleted, so they become
        // searchable through findChannel.
        allChannels.addAll(channels);

        // 更新播放状态
        syncPlayingChannel();

        if (currentClassName.equals("主页")) {

            // 更新最近播放列表
            buildHistoryChannels();
            if (historyChannels != null) {

                if (historyChannels.size() < 1) {
                    hideHistorySection();
                } else {

                    // 收听数不超过100时，随机填充200到499之间的数字
                    Random random = new Random();
                    for (int i = 0; i < historyChannels.size(); i++) {
                        int number = 0;
                        if (!TextUtils
                                .isEmpty(historyChannels.get(i).getListenCount())) {
                            // A blank count stays 0 and is also replaced; non-numeric text makes
                            // Integer.valueOf throw. Example: "80" becomes 200 plus nextInt(300),
                            // such as 257, stored as "257".
                            number = Integer.valueOf(historyChannels
                                    .get(i).getListenCount());
                        }
                        if (number <= 100) {
                            number = 200 + random.nextInt(300);
                            historyChannels.get(i).setListenCount("" + number);
                        }
                    }

                    historySection.setVisibility(RelativeLayout.VISIBLE);

                    // Three or fewer history channels are all shown and the more button hidden;
                    // with more, the first three are copied into topChannels and the button shown.
                    // Example: five channels show rows 0 to 2.
                    if (historyChannels.size() <= 3) {
                        recAdapter.setChannels(historyChannels);
                        recAdapter.notifyDataSetChanged();
                        moreButton.setVisibility(View.GONE);
                    } else {
                        if (topChannels == null)
                            topChannels = new ArrayList<Channel>();
                        else
                            topChannels.clear();

                        for (int i = 0; i < 3; i++) {
                            topChannels.add(historyChannels.get(i));
                        }

                        recAdapter.setChannels(topChannels);
                        recAdapter.notifyDataSetChanged();
                        moreButton.setVisibility(View.VISIBLE);
                    }

                    recList.setSelection(0);
                    recList.setVisibility(ListView.VISIBLE);

                }
            }

            // The same list object is cleared and refilled, so recChannel is copied rather than
            // kept.
            if (recommendChannels != null
                    && recommendChannels.size() > 0)
                recommendChannels.clear();

            for (int i = 0; i < recChannel.size(); i++) {
                recommendChannels.add(recChannel.get(i));
            }

            // Listen counts from history, including the random ones set above, are copied onto
            // recommended channels with the same id and type.
            if (historyChannels != null && historyChannels.size() > 0)
                recommendChannels = mergeStatus(recommendChannels,
                        historyChannels);

            mainAdapter.setChannels(recommendChannels);
            mainAdapter.notifyDataSetChanged();

            mainList.setSelection(0);

            mainSection
                    .setVisibility(RelativeLayout.VISIBLE);
            mainList.setVisibility(ListView.VISIBLE);

            historyList.setVisibility(ListView.GONE);
            // Both lists get a fixed height from their item count after their data changed.
            fixListHeight(recList);
            fixListHeight(mainList);

            // 有结果
            hideEmptyView();
        }

        // 刷新当前播放电台的显示名
        updateDisplayName(null);

        // 联网处理
        if (recInitialized == false) {
            // The class request is sent on every call while recInitialized is false; the save
            // request, which sets recInitialized and stops both requests on later calls, is sent
            // only once newRecChannels holds channels.
            radioPresenter.requestChannelClasses();

            if (newRecChannels != null && newRecChannels.size() > 0) {
                radioPresenter.requestSaveChannels(newRecChannels);
                recInitialized = true;
            }
        }

    }

    /**
     * Runs on the main thread from UI message 1. When both channels and classes exist, it selects
     * index 0, the "主页" entry from buildChannelClasses, and fixes list heights; it always shows
     * the category column and initializes both lists with ListViewUtil.
     */
    private void updateClassList() {
        if (channelClasses != null && channelClasses.size() > 0) {
            classAdapter.setChannelClasses(channelClasses);
            classAdapter.notifyDataSetChanged();
        }

        if (recommendChannels == null)
            recommendChannels = new ArrayList<Channel>();
        if (channels != null && channels.size() > 0 && channelClasses != null
                && channelClasses.size() > 0) { // 首次加载次此,或者基本信息加载完毕

            classAdapter.setSelectedPosition(0);

            selectClass(channelClasses.get(0).getName());

            fixListHeight(mainList);
            fixListHeight(recList);
        }

        showCategories();
        ListViewUtil.init(mainList);
        ListViewUtil.init(historyList);
    }

    @Override
    public void onChannelsLoaded(ArrayList<Channel> channels, boolean
            needLoadSongs) {

        // Only with songs requested and both lists non-empty does it save each fetched channel and
        // delete any stored channel found neither in the fetched list nor in recommendChannels.
        if (channels != null && channels.size() > 0 && needLoadSongs) {
            int tmpSize = channels.size();
            int orgSize = this.channels.size();
            // An empty this.channels returns here, before the songs request at the end of the
            // method.
            if (tmpSize <= 0 || orgSize <= 0) {
                return;
            }
            // 在数据库中保存信息,并删除过期的电台
            int i = 0;
            // 保存
            for (i = 0; i < tmpSize; i++) {
                ChannelDao.getInstance().saveChannel(channels.get(i));
            }
            // 删除
            i = 0;
            int j = 0;
            // The inner else only acts once j reaches the last fetched index without a match.
            // Example: an old id 4 absent from three fetched channels reaches j=2, then is deleted
            // unless some recommended channel shares its id and type.
            while (i < orgSize) {
                try {
                    for (j = 0; j < tmpSize; j++) {
                        if ((this.channels.get(i).getFmId() == channels
                                .get(j).getFmId())
                                && (this.channels.get(i).getFmType() == channels
                                .get(j).getFmType())) {
                            break;
                        } else {
                            if (j == tmpSize - 1) {
                                // 检查推荐电台中是否有该电台
                                if (recommendChannels != null && recommendChannels.size() > 0) {
                                    for (int k = 0; k < recommendChannels.size(); k++) {

                                        if ((this.channels.get(i).getFmId() == recommendChannels
                                                .get(k).getFmId())
                                                && (this.channels.get(i)
                                                .getFmType() == recommendChannels
                                                .get(k).getFmType())) {
                                            break;
                                        } else {
                                            if (k == recommendChannels.size() - 1) {
                                                ChannelDao.getInstance().deleteChannel(
                                                        this.channels.get(i).getFmId(),
                                                        this.channels.get(i).getFmType());
                                            }
                                        }

                                    }// for k
                                } else {
                                    ChannelDao.getInstance().deleteChannel(
                                            this.channels.get(i).getFmId(),
                                            this.channels.get(i).getFmType());

                                }
                            }
                        }
                    }

                    i++;

                } catch (Exception ex) {
                    // Any exception stops the whole deletion pass; channels already saved stay
                    // saved.
                    break;
                }
            }
        }

        // 发送请求
        RadioChannelLoader loader = new RadioChannelLoader(
                getContext(), false, sourcePath);
        // A fresh loader reads local channels after the saves above, and songs are requested for
        // those.
        ArrayList<Channel> requestChannels = loader
                .getLocalChannels();
        radioPresenter.requestChannelSongs(requestChannels);

    }

    /**
     * Saves only the first song of each entry; an entry without songs is skipped.
     */
    @Override
    public void onSongsLoaded(ArrayList<ChannelSongsEntity> channelSongs) {
        // 保存
        if (channelSongs != null && channelSongs.size() > 0) {
            int size = channelSongs.size();
            if (channelSongs != null && size > 0) {
                for (int i = 0; i < size; i++) {
                    // Each entry must carry a non-null songs list, since isEmpty is called on it
                    // directly.
                    if (channelSongs.get(i).getSongs().isEmpty())
                        continue;
                    ChannelDao.getInstance().saveChannelSong(channelSongs.get(i).getFmId(),
                            channelSongs.get(i).getFmType(),
                            channelSongs.get(i).getSongsKey(),
                            channelSongs.get(i).getSongs().get(0));
                }
            }

        }

    }

    /**
     * Drops null entries and saves the rest; with any left it clears recommendPending and asks for
     * their songs, whose results arrive at onFillCompleted, and with none it posts the retry view.
     */
    @Override
    public void onRecommendChannelsLoaded(ArrayList<Channel> channels) {

        ArrayList<Channel> mNewRecChannel = new ArrayList<Channel>();
        // 过滤空电台并保存
        if (channels != null && channels.size() > 0) {
            try {
                for (int i = 0; i < channels.size(); i++) {
                    if (channels.get(i) == null)
                        continue;

                    mNewRecChannel.add(channels.get(i));
                    ChannelDao.getInstance().saveChannel(channels.get(i));
                }
            } catch (Exception ex) {
            }
        }

        if (mNewRecChannel != null && mNewRecChannel.size() > 0) {
            // From here on loadRecChannels tries local recommendations before the network.
            recommendPending = false;
            // 拉取推荐电台歌曲信息
            radioPresenter.requestFillSongs(mNewRecChannel);
        } else
            uiHandler.sendEmptyMessage(3);

    }

    /**
     * Each channel with songs is matched against this.channels: a match adds the existing object
     * to the recommendation list, otherwise the channel is added to that list, to this.channels
     * and to newRecChannels. Each channel's first song is saved, then the list goes out as UI
     * message 5, or retry when empty.
     */
    @Override
    public void onFillCompleted(ArrayList<Channel> channels) {
        ArrayList<Channel> mRecChannelList = new ArrayList<Channel>();
        if (channels != null && channels.size() > 0) {
            RadioChannelLoader loader = new RadioChannelLoader(
                    getContext(), false, sourcePath);
            newRecChannels = loader.getLocalChannels();
            // Taken before the loop, so channels appended inside it are not compared against later
            // entries.
            int orgSize = this.channels.size();
            try {
                for (int i = 0; i < channels.size(); i++) {
                    if (channels.get(i) == null
                            || channels.get(i).getSongs() == null
                            || channels.get(i).getSongs().size() <= 0)
                        continue;

                    // 电台去重处理
                    int j = 0;
                    for (j = 0; j < orgSize; j++) {
                        if ((channels.get(i).getFmId() == this.channels.get(j)
                                .getFmId())
                                && (channels.get(i).getFmType() == this.channels.get(j)
                                .getFmType())) {
                            mRecChannelList.add(this.channels.get(j));
                            break;
                        } else {
                            // Reached only at the last index without a match. Example: with three
                            // existing channels and no match, j=2 adds the new channel.
                            if (j == orgSize - 1) {
                                mRecChannelList.add(channels.get(i));
                                this.channels.add(channels.get(i));
                                newRecChannels.add(channels.get(i));
                            }
                        }
                    }

                    // 保存
                    ChannelDao.getInstance().saveChannelSong(channels.get(i).getFmId(),
                            channels.get(i).getFmType(), channels.get(i).getSongsKey(),
                            channels.get(i).getSongs().get(0));

                }
            } catch (Exception ex) {

            }
        }

        if (mRecChannelList != null && mRecChannelList.size() > 0) {

            Message msg = uiHandler.obtainMessage();
            msg.what = 5;
            msg.obj = mRecChannelList;
            uiHandler.removeMessages(5);
            // As in loadRecChannels, a queued message 5 is replaced by this newer list.
            uiHandler.sendMessage(msg);

        } else
            uiHandler.sendEmptyMessage(3);

    }

    /**
     * Category and event id are fixed; only state and condition change per call.
     */
    private void reportRealtimeStat(final int state, final int condition) {
        StatisData data = new StatisData();
        data.setCategory(0);
        data.setEventId(23);
        data.setState(state);
        data.setCondition(condition);
        StatisSender
                .send(new KGStatisticsRealtimeSend(getContext(),
                        data));
    }

    /**
     * Starts with "主页" as id 0, then takes each channel with at least one song and adds its class
     * id and name unless that name is already listed, so order follows first appearance. Empty
     * channels returns early and leaves the previous classes in place.
     */
    private void buildChannelClasses() {

        if (channels == null || channels.size() < 1)
            return;

        if (channelClasses == null) {
            channelClasses = new ArrayList<ChannelClass>();
        } else {
            channelClasses.clear();
        }
        // 需要整合tag标签，构建出不重复的标签
        ChannelClass mainChannelClass = new ChannelClass();
        mainChannelClass.setId(0);
        mainChannelClass.setName("主页");
        channelClasses.add(mainChannelClass);
        // 遍历

        for (int i = 0; i < channels.size(); i++) {
            ChannelClass channelClass = new ChannelClass();
            if (channels.get(i) == null || channels.get(i).getSongs() == null
                    || channels.get(i).getSongs().size() < 1)
                continue;

            channelClass.setId(channels.get(i).getClassId());
            channelClass.setName(channels.get(i).getClassName());

            // 过滤重复的分类标签
            if (isUniqueClass(channelClass)) {
                channelClasses.add(channelClass);
            }

        }

    }

    /**
     * Compares names only, so two classes with the same name but different ids collapse into the
     * first one seen.
     */
    private boolean isUniqueClass(ChannelClass channelClass) {
        boolean isUnique = true;
        for (int i = 0; i < channelClasses.size(); i++) {
            if (channelClasses.get(i).getName().equals(channelClass.getName()))
                return isUnique = false;
        }
        return isUnique;
    }

    /**
     * The layout's root must be an ImageView for the cast; set INVISIBLE, it keeps its space at
     * the end of historyList without showing.
     */
    private View createFooterView() {
        ImageView imageView = (ImageView) getContext().getLayoutInflater()
                .inflate(R.layout.channel_list_footer, null);
        imageView.setVisibility(View.INVISIBLE);
        return imageView;
    }

    /**
     * Clears and rebuilds historyChannels even when inputs are empty. Each history record, in
     * order, maps to the first channel with the same id and type; records with no such channel are
     * dropped.
     */
    private void buildHistoryChannels() {

        if (historyChannels == null) {
            historyChannels = new ArrayList<Channel>();

        } else {

            historyChannels.clear();

        }

        if (channels != null && channels.size() > 0 && channelHistory != null
                && channelHistory.size() > 0) {

            int count = channels.size();
            int size = channelHistory.size();
            for (int m = 0; m < size; m++) {
                for (int n = 0; n < count; n++) {

                    if (channelHistory.get(m).getFmId() == channels.get(n).getFmId()
                            && channelHistory.get(m).getFmType() == channels.get(n)
                            .getFmType()) {

                        historyChannels.add(channels.get(n));
                        break;

                    }

                }

            }
        }

    }

    /**
     * An empty name is ignored. For "主页" it shows the empty view until recommendations exist and
     * recInitialized is set, otherwise the history and recommendation lists; any other name goes
     * to showCategoryChannels. List heights are fixed by the callers, not here.
     */
    private void selectClass(String className) {

        if (TextUtils.isEmpty(className))
            return;

        currentClassName = className;
        hideEmptyView();

        if ("主页".equals(className)) {
            // 处理电台分类推荐列表
            // 如果节目列表为空或者小于1时，隐藏该部门
            if (recommendChannels == null || recommendChannels.size() <= 0
                    || !recInitialized) {
                // Both lists are hidden and the empty view shown; the history section is left as
                // it was.
                mainList.setVisibility(ListView.GONE);
                historyList.setVisibility(ListView.GONE);
                showEmptyView();
                return;
            }

            buildHistoryChannels();
            if (historyChannels != null) {

                if (historyChannels.size() < 1) {
                    // 如果历史记录没有，则隐藏
                    hideHistorySection();
                } else {

                    // 收听数不超过100时，随机填充200到499之间的数字
                    Random random = new Random();
                    for (int i = 0; i < historyChannels.size(); i++) {
                        int number = 0;
                        if (!TextUtils
                                .isEmpty(historyChannels.get(i).getListenCount())) {
                            number = Integer.valueOf(historyChannels
                                    .get(i).getListenCount());
                        }
                        if (number <= 100) {
                            number = 200 + random.nextInt(300);
                            historyChannels.get(i).setListenCount("" + number);
                        }
                    }

                    historySection.setVisibility(RelativeLayout.VISIBLE);

                    if (historyChannels.size() <= 3) {
                        recAdapter.setChannels(historyChannels);
                        recAdapter.notifyDataSetChanged();
                        moreButton.setVisibility(View.GONE);
                    } else {
                        if (topChannels == null)
                            topChannels = new ArrayList<Channel>();
                        else
                            topChannels.clear();

                        for (int i = 0; i < 3; i++) {
                            topChannels.add(historyChannels.get(i));
                        }

                        recAdapter.setChannels(topChannels);
                        recAdapter.notifyDataSetChanged();
                        moreButton.setVisibility(View.VISIBLE);
                    }

                    recList.setSelection(0);
                    recList.setVisibility(ListView.VISIBLE);
                    // Listen counts are merged only when history has entries, unlike
                    // showRecommendChannels, which merges after building the recommendation list.
                    recommendChannels = mergeStatus(recommendChannels,
                            historyChannels);
                }
            }

            mainAdapter.setChannels(recommendChannels);
            mainAdapter.notifyDataSetChanged();
            mainList.setSelection(0);
            mainSection.setVisibility(RelativeLayout.VISIBLE);
            mainList.setVisibility(ListView.VISIBLE);
            historyList.setVisibility(ListView.GONE);

            // Hidden again after the lists are shown, matching the call at the top of the method.
            hideEmptyView();

        } else {
            showCategoryChannels();
        }
    }


    /**
     * When the service plays channel music and reports a current channel, every status in channels
     * is reset to "0" and playingChannel is pointed at the matching allChannels object, or cleared
     * when none matches. Other recommendation statuses are then reset; without channel music
     * playingChannel is cleared.
     */
    private void syncPlayingChannel() {
        if (PlaybackServiceUtil.isPlayChannelMusic()) {
            Channel channel = PlaybackServiceUtil
                    .getCurrentPlayChannel();
            if (channel != null) {
                // 去除所有的正在播放状态
                if (channels != null && channels.size() > 0) {
                    for (int i = 0; i < channels.size(); i++) {
                        if (!channels.get(i).getPlayStatus().equals("0")) {
                            channels.get(i).setPlayStatus("0");
                        }
                    }
                }
                // 同步状态，查找列表中是否存在该电台，不存在则进行退出播放状态
                Channel curChannel = findChannel(channel.getFmId(),
                        channel.getFmType());
                if (curChannel != null) {
                    playingChannel = curChannel;
                    // The status refresh is deferred through runOnUITread instead of being called
                    // directly.
                    runOnUITread(new Runnable() {
                        @Override
                        public void run() {
                            updatePlayingState();
                        }
                    });

                } else {
                    // 退出播放
                    if (playingChannel != null) {
                        playingChannel.setPlayStatus("0");
                        playingChannel = null;
                    }
                }

                // 清除其他推荐电台的播放状态
                if (recommendChannels != null
                        && recommendChannels.size() > 0
                        && playingChannel != null) {
                    // Keeps the playing channel's status and resets every other recommended
                    // channel that is not already "0".
                    for (int i = 0; i < recommendChannels.size(); i++) {
                        if ((recommendChannels.get(i).getFmId() != playingChannel
                                .getFmId() || recommendChannels.get(i).getFmType() != playingChannel
                                .getFmType())
                                && !recommendChannels.get(i).getPlayStatus().equals(
                                "0")) {
                            recommendChannels.get(i).setPlayStatus("0");
                        }
                    }
                }
            }
        } else {
            if (playingChannel != null) {
                playingChannel.setPlayStatus("0");
                playingChannel = null;
            }
        }
    }

    /**
     * Codes: 1 updates the class list, 2 and 4 redraw the main or recent adapter, 3 shows the
     * retry view, 5 shows a recommendation list. Only code 1 checks the weak reference; the others
     * use the outer fragment's fields directly.
     */
    class UiHandler extends Handler {

        private final WeakReference<RadioListFragment> fragmentRef;

        public UiHandler(RadioListFragment fragment) {
            fragmentRef = new WeakReference<RadioListFragment>(fragment);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    RadioListFragment fragment = fragmentRef.get();
                    // Skips the update when the fragment is gone or no longer alive.
                    if (fragment == null || !fragment.isAlive()) {
                        break;
                    }
                    fragment.updateClassList();
                    break;
                case 2:
                    mainAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    showRetry();
                    break;
                case 4:
                    recAdapter.notifyDataSetChanged();
                    break;
                case 5:
                    // The list comes from loadRecChannels or onFillCompleted; an empty or null
                    // list falls back to the retry view.
                    ArrayList<Channel> recChannel =
                            (ArrayList) msg.obj;
                    if (recChannel != null && recChannel.size() >= 1) {
                        showRecommendChannels(recChannel);

                    } else {
                        uiHandler.sendEmptyMessage(3);
                    }
                    break;
            }
        }
    }

    private void initTitle() {
        enableTitleDelegate();
        initDelegates();
        // The page has no back button; its title comes from the radio_title string.
        getTitleDelegate().setBackVisible(false);
        getTitleDelegate().setTitle(
                getContext().getString(
                        R.string.radio_title));
    }

    private void showEmptyView() {
        emptyLayout
                .setVisibility(LinearLayout.VISIBLE);
    }

    private void hideEmptyView() {
        emptyLayout.setVisibility(LinearLayout.GONE);
    }

    /**
     * Leaves only the loading view; both lists and both section titles are hidden.
     */
    private void showProgress() {
        headerLayout.setVisibility(LinearLayout.GONE);
        categoryList.setVisibility(VerticalListView.GONE);
        progressLayout.setVisibility(LinearLayout.VISIBLE);
        errorLayout.setVisibility(LinearLayout.GONE);
        mainList.setVisibility(ListView.GONE);
        historyList.setVisibility(ListView.GONE);

        historySection
                .setVisibility(RelativeLayout.GONE);
        mainSection
                .setVisibility(RelativeLayout.GONE);
    }

    /**
     * Leaves only the error view with its retry button; the section titles are not touched.
     */
    private void showRetry() {
        headerLayout.setVisibility(LinearLayout.GONE);
        categoryList.setVisibility(VerticalListView.GONE);
        progressLayout.setVisibility(LinearLayout.GONE);
        errorLayout.setVisibility(LinearLayout.VISIBLE);
        mainList.setVisibility(ListView.GONE);
        historyList.setVisibility(ListView.GONE);
    }

    /**
     * Shows the category column and hides loading and error; the lists keep their current
     * visibility.
     */
    private void showCategories() {
        headerLayout.setVisibility(LinearLayout.GONE);
        categoryList.setVisibility(VerticalListView.VISIBLE);
        progressLayout.setVisibility(LinearLayout.GONE);
        errorLayout.setVisibility(LinearLayout.GONE);
    }

    /**
     * Besides the recently played title it also hides loading and error.
     */
    private void hideHistorySection() {
        progressLayout.setVisibility(LinearLayout.GONE);
        errorLayout.setVisibility(LinearLayout.GONE);
        historySection.setVisibility(RelativeLayout.GONE);
    }

    private void hideHeader() {
        headerLayout.setVisibility(LinearLayout.GONE);
    }

    @Override
    public void onFragmentRestart() {

        // Both adapters are redrawn so status changes made while the page was hidden appear; the
        // null checks cover calls made before onActivityCreated has built them.
        if (mainAdapter != null) {
            mainAdapter.notifyDataSetChanged();
        }

        if (recAdapter != null) {
            recAdapter.notifyDataSetChanged();
        }

        super.onFragmentRestart();
    }

    @Override
    public void onFragmentResume() {
        if (mainAdapter != null) {
            mainAdapter.notifyDataSetChanged();
        }

        if (recAdapter != null) {
            recAdapter.notifyDataSetChanged();
        }

        super.onFragmentResume();
    }

    @Override
    public void onFragmentStop() {
        super.onFragmentStop();
    }

    @Override
    public void onDestroyView() {
        // Releases the adapters and stops image loading, then unregisters the receiver from
        // onActivityCreated; the operator is kept until onDestroy.
        mainAdapter.release();
        recAdapter.release();
        scrollLoader.stop();
        scrollLoader.pause();

        unregisterReceiver(playbackReceiver);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The operator lives as long as the fragment, so it is released here rather than with the
        // view.
        if (radioPresenter != null)
            radioPresenter.release();
        super.onDestroy();
    }

    // 按条目数固定列表高度
    private void fixListHeight(ListView listView) {
        // Height is item count times the item dimension plus one divider between each pair.
        // Example: 4 rows at 60 px with a 1 px divider gives 240 + 3 = 243 px.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int len = listAdapter.getCount();
            int totalHeight = len
                    * (int) getResources().getDimension(
                    R.dimen.radio_channel_item_height);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = 0;
            params.height += totalHeight
                    + listView.getDividerHeight()
                    * (listAdapter.getCount() - 1);
            listView.setLayoutParams(params);
        }
    }

    /**
     * Same three-row rule as selectClass, without the random listen counts or the merge, and it
     * also fixes recList's height.
     */
    private void refreshHistorySection() {
        if (historyChannels != null) {

            if (historyChannels.size() < 1) {
                hideHistorySection();
            } else {
                historySection.setVisibility(RelativeLayout.VISIBLE);

                if (historyChannels.size() <= 3) {
                    recAdapter.setChannels(historyChannels);
                    recAdapter.notifyDataSetChanged();
                    moreButton.setVisibility(View.GONE);
                } else {
                    if (topChannels == null)
                        topChannels = new ArrayList<Channel>();
                    else
                        topChannels.clear();

                    for (int i = 0; i < 3; i++) {
                        topChannels.add(historyChannels.get(i));
                    }

                    recAdapter.setChannels(topChannels);
                    recAdapter.notifyDataSetChanged();
                    moreButton.setVisibility(View.VISIBLE);
                }

                recList.setSelection(0);
                recList.setVisibility(ListView.VISIBLE);
                fixListHeight(recList);
            }
        }
    }

    /**
     * Collects allChannels entries whose class name equals currentClassName, copies listen counts
     * from recommendChannels, and shows them in historyList through mainAdapter; when nothing
     * matches, the adapter keeps its previous list.
     */
    private void showCategoryChannels() {

        if (categoryChannels == null) {
            categoryChannels = new ArrayList<Channel>();
        } else {
            categoryChannels.clear();
        }

        for (int i = 0; i < allChannels.size(); i++) {

            if (currentClassName.equals(allChannels.get(i)
                    .getClassName())) {
                categoryChannels.add(allChannels.get(i));
            }

        }

        if (categoryChannels != null && categoryChannels.size() > 0) {
            categoryChannels = mergeStatus(categoryChannels,
                    recommendChannels);
            mainAdapter.setChannels(categoryChannels);
            mainAdapter.notifyDataSetChanged();
            // historyList is the list that shows category channels, so it is the one reset to the
            // top.
            historyList.setSelection(0);
        }

        historySection
                .setVisibility(RelativeLayout.GONE);
        mainSection
                .setVisibility(RelativeLayout.GONE);
        mainList.setVisibility(ListView.GONE);
        historyList.setVisibility(ListView.VISIBLE);
    }

    /**
     * Turns a main list position into an adapter index by removing header rows before passing the
     * tap to mainAdapter.
     */
    private class ItemClickListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            mainAdapter.handleItemClick(view, position -
                    mainList.getHeaderViewsCount());
        }
    }

    /**
     * In offline mode only the dialog is shown. Otherwise it traces the path source/class/channel,
     * stores the channel's class name in this fragment's arguments and opens the song list with
     * the channel's id, type, name and image addresses.
     */
    private KGGridListView.OnGridItemClickListener channelClickListener = new KGGridListView.OnGridItemClickListener() {
        @Override
        public void onGridItemClick(int position) {
            if (!AppSettings.isOnlineMode()) {
                FileUtil.showOfflineDialog(getActivity());
                return;
            }

            // 选择电台
            Channel channel = (Channel) mainAdapter.getItem(position);
            ChannelClass channelClass = (ChannelClass) classAdapter
                    .getItem(classAdapter.getSelectedPosition());
            Logger.debug("PanBC", "电台路径更新-----" + getSourcePath() + "/"
                    + channelClass.getName() + "/" + channel.getFmName());
            RadioTraceTask.traceChannelEnter(channel.getFmName(),
                    getSourcePath() + "/" + channelClass.getName() + "/" + channel.getFmName());

            Bundle bundleRadio = new Bundle();
            bundleRadio.putInt("fm_id", channel.getFmId());
            bundleRadio.putInt("fm_type", channel.getFmType());
            bundleRadio.putString("fm_name", channel.getFmName());
            bundleRadio.putString("list_image_url", channel.getImageUrl());
            bundleRadio.putString("detal_image_url", channel.getBannerUrl());
            getArguments().putString("key_custom_identifier", channel.getClassName());
            startFragment(RadioSongListFragment.class, bundleRadio);

        }
    };

    /**
     * Records the tapped class, traces it and hands it to mainAdapter before selectClass switches
     * the view; for "主页" it also fixes both list heights, since selectClass does not.
     */
    private AdapterView.OnItemClickListener classClickListener = new AdapterView.OnItemClickListener() {

        /**
         * Callback method to be invoked when an item in this AdapterView has
         * been clicked.
         * <p/>
         * Implementers can call getItemAtPosition(position) if they need to
         * access the data associated with the selected item.
         *
         * @param parent   The AdapterView where the click happened.
         * @param view     The view within the AdapterView that was clicked (this
         *                 will be a view provided by the adapter)
         * @param position The position of the view in the adapter.
         * @param id       The row id of the item that was clicked.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // 选择电台处理
            // 分类列表
            if (categoryChannels == null) {
                categoryChannels = new ArrayList<Channel>();
            } else {
                categoryChannels.clear();
            }
            classAdapter.setSelectedPosition(position);

            ChannelClass channelClass = (ChannelClass) classAdapter
                    .getItem(position);

            String className = channelClass.getName();

            // 统计
            RadioTraceTask.traceClassClick(channelClass.getName(),
                    getSourcePath());

            // The header is hidden as soon as a category is tapped.
            hideHeader();
            selectedClass = channelClass.getId();
            mainAdapter.setChannelClass(channelClass);
            selectClass(className);

            if ("主页".equals(className)) {
                fixListHeight(mainList);
                fixListHeight(recList);
            }
        }

    };

    @Override
    protected void onSkinColorChanged() {
        super.onSkinColorChanged();
        // Redraws the category column so its items pick up the new skin color.
        if (classAdapter != null) {
            classAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static with a weak reference, so queued work does not keep a destroyed fragment alive;
     * message 1 runs loadChannels on the work looper only while the fragment is alive.
     */
    static class WorkHandler extends Handler {

        private final WeakReference<RadioListFragment> fragmentRef;

        public WorkHandler(Looper looper, RadioListFragment fragment) {
            super(looper);
            fragmentRef = new WeakReference<RadioListFragment>(fragment);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 加载电台数据
                    RadioListFragment fragment = fragmentRef.get();
                    if (fragment == null || !fragment.isAlive()) {
                        return;
                    }
                    fragment.loadChannels();
                    break;
            }
        }
    }

    /**
     * onRefresh asks for a redraw of the adapter through uiHandler; onChannelSelected returns true
     * when the adapter should start playing the tapped channel.
     */
    public interface ChannelListener {
        // 刷新
        void onRefresh();

        // 选中电台
        boolean onChannelSelected(Channel current);
    }


    /**
     * Metadata changes update the display name, play-state changes update the status, and queue
     * changes refresh the recently played section once if recordHistory marked it, then clear the
     * playing status when channel music is no longer playing.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zaltatro.android.music.metachanged".equals(action)) {
                updateDisplayName(intent
                        .getStringExtra("display"));
            } else if ("com.zaltatro.android.music.playstatechanged"
                    .equals(action)) {
                updatePlayingState();
            } else if ("com.zaltatro.android.music.queuechanged".equals(action)) {


                // Runs at most once, since the flag is cleared at the end of the body; the section
                // is refreshed only on the home view while the empty view is hidden.
                while (pendingHistoryUpdate) {
                    // 更新最近播放列表
                    buildHistoryChannels();
                    if (TextUtils.isEmpty(currentClassName) == false
                            && currentClassName.equals("主页")) {
                        if (emptyLayout.getVisibility() == LinearLayout.GONE) {
                            // 刷新最近播放区域
                            refreshHistorySection();
                        }
                    }
                    pendingHistoryUpdate = false;
                }
                // 清空状态
                clearPlayingState();
            }
        }
    };

    /**
     * Unlike the other clearing paths, this resets the status to "0" but keeps the playingChannel
     * reference.
     */
    private void clearPlayingState() {
        // 退出播放
        if (!PlaybackServiceUtil.isPlayChannelMusic()
                && playingChannel != null) {
            playingChannel.setPlayStatus("0");
            mainAdapter.notifyDataSetChanged();
            recAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only when playingChannel is set, the service plays channel music and its channel is in
     * allChannels; playingChannel then gets "2" while the service plays and "3" when it is paused
     * or not initialized, and both adapters redraw.
     */
    private void updatePlayingState() {
        if (playingChannel != null) {
            // 对于一个电台正在播放的电台，需要判断播放状态
            if (PlaybackServiceUtil.isPlayChannelMusic()) {

                Channel curChannel = PlaybackServiceUtil.getCurrentPlayChannel();

                // 查询是否在本地电台中
                Channel channel = findChannel(curChannel.getFmId(),
                        curChannel.getFmType());
                if (channel != null) {

                    playingChannel.setPlayStatus("2");

                    if (!PlaybackServiceUtil.isInitialized()) {
                        playingChannel.setPlayStatus("3");
                    } else {
                        if (PlaybackServiceUtil.isPlaying())
                            playingChannel.setPlayStatus("2");
                        else
                            playingChannel.setPlayStatus("3");
                    }

                    mainAdapter.notifyDataSetChanged();
                    recAdapter.notifyDataSetChanged();

                }

            }
        }
    }

    /**
     * Skipped when the play position is -1 or the service is not playing channel music. A found
     * channel, and its recommendation copy if present, takes the given name or, when it is empty,
     * the service's name; a missing channel clears playingChannel. Exceptions are printed, not
     * thrown.
     */
    private void updateDisplayName(String displayName) {

        try {
            // 取得当前电台的名称
            if (PlaybackServiceUtil.getPlayPos() != -1) {

                if (PlaybackServiceUtil.isPlayChannelMusic()) {
                    Channel curChannel =
                            PlaybackServiceUtil.getCurrentPlayChannel();

                    // 查询是否在本地电台中
                    Channel channel = findChannel(curChannel.getFmId(), curChannel.getFmType());
                    if (channel != null) {
                        // 在本地电台中
                        Channel recChannel = findRecChannel(curChannel.getFmId(), curChannel.getFmType());
                        if (TextUtils.isEmpty(displayName)) {

                            // 接收到新的状态信息，需要刷新状态
                            channel.setDisplayName(PlaybackServiceUtil.getDisplayName());
                            if (recChannel != null)
                                recChannel.setDisplayName(PlaybackServiceUtil.getDisplayName());
                        } else {
                            channel.setDisplayName(displayName);
                            if (recChannel != null)
                                recChannel.setDisplayName(displayName);
                        }
                        // After the names change the play status is refreshed, which also redraws
                        // both adapters.
                        updatePlayingState();
                    } else {
                        // 电台找不到时，清除播放状态并刷新列表
                        if (playingChannel != null
                                && PlaybackServiceUtil.isPlayChannelMusic()) {
                            playingChannel.setPlayStatus("0");
                            mainAdapter.notifyDataSetChanged();
                            recAdapter.notifyDataSetChanged();
                            playingChannel = null;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


}
