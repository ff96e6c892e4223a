/*
 * Shows the songs of one radio channel, named by the fm_id and fm_type arguments, as a paged list
 * under a header with collect and manage buttons. requestSongPage serves each page. The first page
 * can come once from a snapshot of the playback queue, used only when this channel is the one
 * playing. Later pages come from ChannelGetSongsProtocol in batches of 20, with a paging offset
 * kept on the shared Channel in RadioListFragment. Fetched pages put the playing song, or the
 * channel's cached first song, on top. A broadcast receiver keeps the list and current song in
 * step with playback. The base class's showLoading, showList and showEmpty hooks switch which of
 * the three layouts is visible.
 */
package com.zaltatro.android.netmusic.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.helper.ImageUrlHelper;
import com.zaltatro.android.common.widget.AsyncImageLoader;
import com.zaltatro.android.common.widget.ImageLoadListener;
import com.zaltatro.android.netmusic.bills.AbsNetSongListFragment;
import com.zaltatro.android.netmusic.discovery.ChannelCollectUtil;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.network.RequestTiming;
import com.zaltatro.common.utils.DeviceIdUtil;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.framework.netmusic.bills.entity.NetSongResponse;
import com.zaltatro.framework.netmusic.channel.entity.ChannelSongsEntity;
import com.zaltatro.framework.netmusic.channel.protocol.ChannelGetSongsProtocol;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.statistics.easytrace.TraceEvents;
import com.zaltatro.framework.statistics.easytrace.task.EventTraceTask;

import java.util.ArrayList;

public class RadioSongListFragment extends AbsNetSongListFragment {
    private int fmId;
    private int fmType;
    private String fmName;
    private String listImageUrl;
    private String detailImageUrl;

    private TextView collectView = null;
    private TextView manageView = null;
    private ImageView headImage = null;

    private LinearLayout normalLayout = null;
    private LinearLayout loadingLayout = null;
    private LinearLayout emptyLayout = null;

    private Button retryButton = null;

    private Animation fadeInAnimation = null;

    private AsyncImageLoader imageLoader = null;

    /**
     * Song playing on this channel when the last fetch began; placed at the top of fetched pages.
     */
    private KGSong currentSong = null;
    /**
     * Set by the manage button; the next fetch that finds a current song swaps the playback queue
     * for the fetched batch, then clears this flag.
     */
    private boolean replaceQueue = false;

    /**
     * Snapshot of the playback queue, served once as the first page while cachedLoaded is false.
     */
    private ArrayList<KGSong> songs = null;

    private boolean cachedLoaded = false;

    /**
     * Makes the first network request in this fragment's life send an empty offset.
     */
    private boolean firstLoad = true;

    /**
     * Timing of the last network request; null until one has been made.
     */
    private RequestTiming requestTiming = null;

    @Override
    protected boolean clearCurrentSong(KGSong[] songs, int playPos) {
        this.currentSong = null;
        return false;
    }

    @Override
    protected boolean playSongs(KGSong[] songs) {
        playChannelSongs(songs, 0);
        return true;
    }

    /**
     * Prefers the shared Channel from RadioListFragment when the channel list is non-empty. If
     * that gives nothing, it builds a bare Channel from this fragment's fields. The channel is set
     * as current before playChannelMusic starts, and the history is recorded afterwards.
     */
    private void playChannelSongs(KGSong[] songs, int playPos) {
        Channel channel = null;

        if (RadioListFragment.allChannels != null
                && RadioListFragment.allChannels.size() > 0) {
            channel = RadioListFragment.findChannel(fmId, fmType);
        }

        if (channel == null) {
            channel = new Channel();
            channel.setSourcePath(getSourcePath());
            channel.setFmId(fmId);
            channel.setFmType(fmType);
            channel.setFmName(fmName);
        }

        PlaybackServiceUtil.setCurrentPlayChannel(channel);
        PlaybackServiceUtil.playChannelMusic(getContext(),
                songs, playPos, fmId, fmType);

        RadioListFragment.recordHistory(channel);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!FileUtil.isNetworkAvailable(
                    getApplicationContext())) {
                showToast(R.string.no_network);
                return;
            }

            if (!AppSettings.isOnlineMode()) {
                FileUtil.showOfflineDialog(getContext());
                return;
            }

            int id = v.getId();

            if (id == R.id.refresh_btn) {
                resetLoadState();
                showNormalState();
                loadData();

            } else if (id == R.id.collect) {
                // Toggles the collected state: the trace event is sent first, then the change,
                // then the button is redrawn to match.
                if (ChannelCollectUtil.isCollected(fmId, fmType, 5)) {
                    BackgroundServiceUtil.trace(
                            new EventTraceTask(getContext(),
                                    TraceEvents.CHANNEL_UNCOLLECT
                                            .withSource(getSourcePath())));

                    ChannelCollectUtil.uncollect(fmId, fmType, 5);
                } else {
                    BackgroundServiceUtil.trace(
                            new EventTraceTask(getContext(),
                                    TraceEvents.CHANNEL_COLLECT
                                            .withSource(getSourcePath())));
                    ChannelCollectUtil.collect(fmId, fmType, 5, fmName,
                            listImageUrl, detailImageUrl);
                }

                refreshCollectView();

            } else if (id == R.id.manage) {
                BackgroundServiceUtil.trace(
                        new EventTraceTask(getContext(),
                                TraceEvents.CHANNEL_MANAGE.withSource(getSourcePath())));
                // Edit mode is left before the list is reloaded.
                if (getEditModeDelegate().isEditMode()) {
                    getEditModeDelegate().exitEditMode();
                }

                // The flag is set before loadData, so the fetch it starts will replace the queue.
                replaceQueue = true;
                resetLoadState();
                showNormalState();
                loadData();

            }
        }
    };

    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A track change only refreshes currentSong; the list is rebuilt by the next fetch.
            if ("com.zaltatro.android.music.metachanged".equals(action)) {
                loadCurrentSong();
            } else if ("com.zaltatro.android.action_get_channel_audio_done".equals(action)) {
                refreshQueue();

                getListDelegate().getListView().smoothScrollToPosition(0);
            } else if ("com.zaltatro.android.action.radio_quick_play_change".equals(action)) {
                // The locals shadow the fields and are only checked for presence. onChannelChanged
                // compares the playing channel with this fragment's channel itself.
                final int fmId = intent.getIntExtra("fm_id", -1);
                final int fmType = intent.getIntExtra("fm_type", -1);

                if (fmId != -1 && fmType != -1) {
                    onChannelChanged();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Loading is started by hand through loadData at the end of onActivityCreated, after the
        // queue snapshot is taken.
        setAutoLoad(false);

        return inflater.inflate(R.layout.ugc_radio_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHeaderEnabled(true);

        normalLayout = (LinearLayout) view.findViewById(R.id.normal_layout);
        loadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        retryButton = (Button) loadingLayout.findViewById(R.id.refresh_btn);
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.fade_in_image);
    }

    /**
     * initArguments must come first, because the title, collect state and header image all read
     * its fields. refreshCollectView and loadHeaderImage dereference collectView and headImage,
     * which only createHeaderView assigns. songs is read before loadData so the first page can be
     * the queue snapshot.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        retryButton.setOnClickListener(clickListener);

        initArguments();

        initTitle();
        refreshCollectView();
        loadHeaderImage(detailImageUrl);
        initListView();
        showNormalState();

        songs = loadQueueSongs();

        loadData();
    }

    private void initTitle() {
        enableTitleDelegate();
        initDelegates();
        title = fmName;
        getTitleDelegate().setTitle(title);
    }

    private void initArguments() {
        fmId = getArguments().getInt("fm_id");
        fmType = getArguments().getInt("fm_type");
        fmName = getArguments().getString("fm_name");
        // The key is read as spelled, "detal_image_url".
        detailImageUrl = getArguments().getString("detal_image_url");
        listImageUrl = getArguments().getString("list_image_url");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltatro.android.music.metachanged");
        filter.addAction("com.zaltatro.android.action_get_channel_audio_done");
        filter.addAction("com.zaltatro.android.action.radio_quick_play_change");
        // Registered here and unregistered in onDestroyView.
        registerReceiver(playbackReceiver, filter);
    }

    @Override
    protected NetSongResponse requestSongPage(
            int requestType, int page) throws Exception {
        NetSongResponse netSongResponse;

        // Cache branch: used once, when a non-empty queue snapshot exists. It sets cachedLoaded so
        // every later page goes to the network.
        if (!cachedLoaded && songs != null && songs.size() > 0) {
            netSongResponse = new NetSongResponse();
            netSongResponse.setSongs(songs);
            netSongResponse.setTotal(songs.size());
            cachedLoaded = true;
        } else {
            Channel channel = new Channel();
            channel.setSourcePath(getSourcePath());
            channel.setFmId(fmId);
            channel.setFmType(fmType);
            // After a cached first page, the first network request still sends an empty offset,
            // because firstLoad is only cleared inside nextOffset.
            channel.setOffset(nextOffset());
            ArrayList<Channel> channels
                    = new ArrayList<>();
            channels.add(channel);

            ChannelGetSongsProtocol protocol
                    = new ChannelGetSongsProtocol(
                    getContext());
            protocol.setForceRefresh(true);

            int pageSize = 20;

            // Reloaded just before the request so currentSong matches what is playing at fetch
            // time.
            loadCurrentSong();

            ArrayList<ChannelSongsEntity> songsEntities =
                    protocol.requestSongs(channels, pageSize, false);

            requestTiming = protocol.getRequestTiming();

            if (songsEntities != null && songsEntities.size() > 0) {
                // The offset returned for this batch is stored on the shared channel for the next
                // page.
                setOffset(songsEntities.get(0).getOffset());
                netSongResponse = new NetSongResponse();
                ArrayList<KGSong> kgSongs = songsEntities.get(0).getSongs();
                // Worked example with a playing song and 20 fetched songs. If the playing song is
                // at index 5, it is removed there and re-added at index 0. If it is absent, the
                // last song is dropped instead. Either way the page has 20 songs with the playing
                // one first.
                if (currentSong != null && kgSongs != null && kgSongs.size() > 0) {
                    removeDuplicate(kgSongs, currentSong);
                    if (replaceQueue) {
                        removeUnusedSongs();
                        // The fetched batch is enqueued before currentSong is prepended, so the
                        // batch sent to the queue leaves the current song out.
                        PlaybackServiceUtil.enqueue(
                                kgSongs.toArray(new KGSong[kgSongs.size()]));
                        replaceQueue = false;
                    }
                    kgSongs.add(0, currentSong);
                } else if (!replaceQueue) {
                    KGSong firstSong = getFirstChannelSong();
                    if (firstSong != null) {
                        firstSong.setSourcePath(getSourcePath());

                        removeDuplicate(kgSongs, firstSong);

                        kgSongs.add(0, firstSong);
                    }
                }

                try {
                    // Swaps the shared channel's cached song for the new top song and copies its
                    // display name. Any exception from the lookup or the list update is ignored.
                    RadioListFragment.findChannel(fmId, fmType).getSongs().remove(0);
                    RadioListFragment.findChannel(fmId, fmType).getSongs().add(kgSongs.get(0));
                    RadioListFragment.findChannel(fmId, fmType).setDisplayName(kgSongs.get(0).getDisplayName());
                } catch (Exception e) {
                }

                netSongResponse.setSongs(kgSongs);
                netSongResponse.setTotal(kgSongs.size());
            } else {
                // An empty or missing response yields null.
                netSongResponse = null;
            }
        }

        return netSongResponse;
    }

    @Override
    protected boolean supportsPaging() {
        return true;
    }

    @Override
    protected View getHeaderView() {
        return createHeaderView();
    }

    @Override
    protected void showLoading() {
        showLoadingState();
    }

    @Override
    protected void showList() {
        // Load state is reset before the list is shown.
        resetLoadState();
        showListState();
    }

    @Override
    protected void showEmpty() {
        showEmptyState();
    }

    private void showNormalState() {
        normalLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }

    private void showLoadingState() {
        normalLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        // Only the loading layout shows; the list view is hidden.
        getListDelegate().getListView().setVisibility(View.GONE);
    }

    private void showListState() {
        normalLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        getListDelegate().getListView().setVisibility(View.VISIBLE);
    }

    private void showEmptyState() {
        normalLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        // Unlike the loading state, the list view stays visible alongside the empty layout.
        getListDelegate().getListView().setVisibility(View.VISIBLE);
    }

    private void loadHeaderImage(final String detailImageUrl) {
        // An empty URL leaves the header image untouched.
        if (!TextUtils.isEmpty(detailImageUrl)) {
            final String imageUrl = ImageUrlHelper.buildUrl(
                    getContext(), detailImageUrl, 1, true);
            headImage.setTag(imageUrl);
            // Cache file name derived from a hash of the built image URL.
            String savePath = Constants.IMAGE_CACHE_PATH + DeviceIdUtil.toHashName(imageUrl);

            if (imageLoader == null) {
                imageLoader = new AsyncImageLoader(getContext());
            }

            // load gives a bitmap now or null. A bitmap that arrives later comes through
            // imageLoaded and fades in over 1000 ms, but only if the header view and animation
            // still exist.
            Bitmap bitmap = imageLoader.load(imageUrl, savePath, new ImageLoadListener() {

                @Override
                public void imageLoaded(Bitmap bitmap, String path) {
                    if (bitmap != null && !TextUtils.isEmpty(path)
                            && headImage != null && fadeInAnimation != null) {
                        headImage.setImageBitmap(bitmap);
                        fadeInAnimation.setDuration(1000);
                        headImage.startAnimation(fadeInAnimation);
                    }
                }
            });

            if (bitmap == null) {
                headImage.setImageBitmap(null);
            } else {
                headImage.setImageBitmap(bitmap);
            }
        }
    }

    private void refreshCollectView() {
        // Collected shows the uncollect background with white text; not collected shows the
        // collect background with nero text.
        if (ChannelCollectUtil.isCollected(fmId, fmType, 5)) {
            collectView.setBackgroundDrawable(
                    getContext().getResources().
                            getDrawable(R.drawable.mv_uncollect_btn));
            collectView.setText(getContext().
                    getString(R.string.ugc_collected));
            collectView.setTextColor(getResources().getColor(R.color.white));
        } else {
            collectView.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.mv_collect_btn));
            collectView.setText(getContext().
                    getString(R.string.ugc_collect));
            collectView.setTextColor(getResources().getColor(R.color.nero));
        }
    }

    private View createHeaderView() {
        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headView = inflater.inflate(R.layout.ugc_radio_list_fragment_header, null);

        this.headImage = (ImageView) headView.findViewById(R.id.head_image);

        collectView = (TextView) headView.findViewById(R.id.collect);
        collectView.setOnClickListener(clickListener);

        manageView = (TextView) headView.findViewById(R.id.manage);
        manageView.setOnClickListener(clickListener);

        return headView;
    }

    @Override
    public void onDestroyView() {
        if (imageLoader != null) {
            imageLoader.release();
        }

        unregisterReceiver(playbackReceiver);
        super.onDestroyView();
    }

    /**
     * Only runs while this channel's music is playing. It then replaces the list with the live
     * playback queue and its length. Any exception is ignored.
     */
    private void refreshQueue() {
        try {
            if (PlaybackServiceUtil.isPlayChannelMusic()
                    && PlaybackServiceUtil.getPlayPos() != -1) {
                Channel currentChannel = PlaybackServiceUtil.getCurrentPlayChannel();
                if (currentChannel.getFmId() == fmId
                        && currentChannel.getFmType() == fmType) {
                    KGSong[] mCurrentPlaySongs = PlaybackServiceUtil.getQueue();

                    resetLoadState();
                    adapter.setSongs(mCurrentPlaySongs);
                    setSongCount(mCurrentPlaySongs.length);

                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Updates currentSong only when this channel is the one playing, otherwise it keeps its old
     * value; an exception sets it to null.
     */
    private void loadCurrentSong() {
        try {

            if (PlaybackServiceUtil.isPlayChannelMusic()
                    && PlaybackServiceUtil.getPlayPos() != -1) {
                Channel currentChannel = PlaybackServiceUtil.getCurrentPlayChannel();
                if (currentChannel.getFmId() == fmId
                        && currentChannel.getFmType() == fmType) {
                    currentSong = PlaybackServiceUtil.getCurKGSong();
                }
            }
        } catch (Exception e) {
            currentSong = null;
        }
    }

    /**
     * Copies the queue into a new list when this channel is the one playing. Otherwise, or on any
     * exception, it returns null.
     */
    private ArrayList<KGSong> loadQueueSongs() {
        try {
            if (PlaybackServiceUtil.isPlayChannelMusic()
                    && PlaybackServiceUtil.getPlayPos() != -1) {
                Channel currentChannel = PlaybackServiceUtil.getCurrentPlayChannel();
                if (currentChannel.getFmId() == fmId
                        && currentChannel.getFmType() == fmType) {
                    KGSong[] mCurrentPlaySongs = PlaybackServiceUtil.getQueue().clone();
                    ArrayList<KGSong> songs = new ArrayList<>();
                    for (int i = 0; i < mCurrentPlaySongs.length; i++) {
                        songs.add(mCurrentPlaySongs[i]);
                    }

                    return songs;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Removes every queued track for which comparePlaySongAndInputSong returns false, matching
     * them by hash value.
     */
    private void removeUnusedSongs() {
        KGSong[] mCurrentPlaySongs = PlaybackServiceUtil.getQueue();
        if (mCurrentPlaySongs != null && mCurrentPlaySongs.length > 0) {
            ArrayList<String> unuseHashList = new ArrayList<>();
            for (int i = 0; i < mCurrentPlaySongs.length; i++) {
                if (!PlaybackServiceUtil.comparePlaySongAndInputSong(mCurrentPlaySongs[i])) {
                    unuseHashList.add(mCurrentPlaySongs[i].getHashValue());
                }
            }
            String[] unuseHashArray = unuseHashList.toArray(new String[unuseHashList.size()]);
            PlaybackServiceUtil.removeTrackByHashValue(unuseHashArray);
        }
    }

    /**
     * Matches on both hash and display name and removes only the first match. With no match the
     * last song, if any, is dropped instead, so after the caller prepends targetSong the size is
     * unchanged: 20 in, 20 out. A null target leaves the list as it is.
     */
    private void removeDuplicate(ArrayList<KGSong> kgSongs, KGSong targetSong) {
        if (targetSong != null) {
            boolean isFound = false;
            int netSongSize = kgSongs.size();
            for (int i = 0; i < netSongSize; i++) {
                if (targetSong.getHashValue().equals(kgSongs.get(i).getHashValue())
                        && targetSong.getDisplayName().equals(kgSongs.get(i).getDisplayName())) {
                    isFound = true;

                    kgSongs.remove(i);

                    break;
                }
            }

            // netSongSize is the size before any removal, so an initially empty list is left
            // alone.
            if (!isFound && netSongSize > 0) {
                kgSongs.remove(kgSongs.size() - 1);
            }
        }
    }

    /**
     * Gives the shared channel's first cached song, or null if the lookup or index fails.
     */
    private KGSong getFirstChannelSong() {
        KGSong song = null;

        try {
            song = RadioListFragment.findChannel(fmId, fmType).getSongs().get(0);
        } catch (Exception e) {
        }

        return song;
    }

    /**
     * Only acts when this channel is playing. It re-arms the cache branch with a fresh queue
     * snapshot and reloads from the first page.
     */
    private void onChannelChanged() {
        if (PlaybackServiceUtil.isPlayChannelMusic()
                && PlaybackServiceUtil.getPlayPos() != -1) {
            Channel currentChannel = PlaybackServiceUtil.getCurrentPlayChannel();
            if (currentChannel.getFmId() == fmId
                    && currentChannel.getFmType() == fmType) {
                cachedLoaded = false;
                songs = loadQueueSongs();
                resetLoadState();
                loadData();
            }
        }
    }

    /**
     * The first call returns "" and clears firstLoad. Later calls return the shared channel's
     * stored offset, or "" if the lookup fails.
     */
    private String nextOffset() {
        String offset = "";

        if (firstLoad) {
            firstLoad = false;
        } else {
            try {
                offset = RadioListFragment.findChannel(fmId, fmType).getOffset();
            } catch (Exception e) {
            }
        }

        return offset;
    }

    /**
     * Lookup failures are ignored, so the offset is simply not stored.
     */
    private void setOffset(String offset) {
        try {
            RadioListFragment.findChannel(fmId, fmType).setOffset(offset);
        } catch (Exception e) {
        }
    }

    @Override
    protected RequestTiming getRequestTiming() {
        return requestTiming;
    }
}
