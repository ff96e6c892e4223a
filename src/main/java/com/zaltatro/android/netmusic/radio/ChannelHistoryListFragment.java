/*
 * Shows a channel list taken from the fragment arguments, lets the user pick a channel or toggle
 * its playback, and keeps each row's play status in step with playback broadcasts. Selection and
 * status live in shared static state on RadioListFragment (playingChannel, showingRecommend,
 * findChannel), which this fragment reads and writes. onViewCreated binds the list and footer.
 * onActivityCreated then builds the image loader, the adapter with its ChannelListener, and the
 * click and scroll listeners. Only after that do initChannels and setupAdapter register the
 * receiver and bind the data. onDestroyView undoes the adapter, loader and receiver setup.
 */
package com.zaltatro.android.netmusic.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.android.netmusic.discovery.ui.SpeedScrollListener;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.statistics.easytrace.TraceEvents;
import com.zaltatro.framework.statistics.easytrace.task.RadioTraceTask;

import java.util.ArrayList;

public class ChannelHistoryListFragment extends DelegateFragment {
    private ArrayList<Channel> channels = null;

    private ListView listView = null;
    private ChannelListAdapter adapter = null;

    private ImageLoader imageLoader;

    private String sourcePath;

    /**
     * Handler built with no Looper, so it runs on the thread that created the fragment. The
     * adapter's onRefresh posts what 1 here to get notifyDataSetChanged on that thread. What 0 and
     * any other value do nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;

                case 1:
                    adapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ugc_channel_history_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.channel_list);
        listView.addFooterView(createFooterView());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTitle();
        imageLoader = new ImageLoader(getActivity(), Constants.IMAGE_CACHE_PATH);
        sourcePath = getSourcePath();
        adapter = new ChannelListAdapter(
                this, sourcePath,
                new RadioListFragment.ChannelListener() {

                    @Override
                    public void onRefresh() {
                        // Routed through the handler rather than calling the adapter directly, so
                        // the refresh runs on the handler's thread.
                        handler.sendEmptyMessage(1);
                    }

                    @Override
                    public boolean onChannelSelected(Channel current) {
                        // Returns true only when current becomes the new playingChannel. Status
                        // "1" returns false with nothing changed, and "2" or "3" toggles playback
                        // and returns false. Any other status resets the previous playingChannel
                        // to "0" before replacing it.
                        boolean isChannelChanged = false;
                        // Set before the early return, so it is set even when the click changes
                        // nothing.
                        RadioListFragment.showingRecommend = true;

                        if ("1".equals(current.getPlayStatus()))
                            return isChannelChanged;

                        // states "2" and "3" toggle playback of the current channel
                        if (!"2".equals(current.getPlayStatus()) &&
                                !"3".equals(current.getPlayStatus())) {
                            if (RadioListFragment.playingChannel != null) {
                                RadioListFragment.playingChannel.setPlayStatus("0");
                            }

                            RadioListFragment.playingChannel = current;
                            isChannelChanged = true;
                        } else {
                            playChannel(current);
                        }

                        return isChannelChanged;
                    }
                }, imageLoader);

        // 设置列表项的点击监听器
        listView.setOnItemClickListener(new ItemClickListener());

        listView.setOnScrollListener(new SpeedScrollListener() {

            @Override
            public void onSpeedStateChanged(int state) {
                // SPEED_OK resumes image loading and SPEED_TOO_FAST pauses it, as the log text says; other
                // values leave the loader as it is.
                if (state == SPEED_OK) {
                    Logger.debug("BLUE", "speed state ok");
                    imageLoader.resume();
                } else if (state == SPEED_TOO_FAST) {
                    imageLoader.pause();
                    Logger.debug("BLUE", "speed state too fast");
                }
            }
        });

        initChannels();
        setupAdapter();
    }

    /**
     * 列表项的点击监听器
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows shift list positions, so they are subtracted to get an adapter index:
            // with one header, list position 3 becomes index 2.
            adapter.handleItemClick(
                    view, position - listView.getHeaderViewsCount());
        }
    }

    /**
     * Does nothing at all until the playback service is initialized. While it is loading, only a
     * toast is shown and no trace is sent. Otherwise it pauses or plays, traces the matching
     * event, and refreshes the row status.
     */
    private void playChannel(Channel current) {
        if (PlaybackServiceUtil.isInitialized()) {
            if (PlaybackServiceUtil.isInLoadingMode()) {
                showToast(R.string.channel_load_remind);
            } else if (PlaybackServiceUtil.isPlaying()) {
                PlaybackServiceUtil.pause();

                BackgroundServiceUtil.trace(
                        new RadioTraceTask(current.getTraceLabel(),
                                sourcePath,
                                TraceEvents.CHANNEL_PAUSE));
            } else {
                PlaybackServiceUtil.play();

                BackgroundServiceUtil.trace(
                        new RadioTraceTask(current.getTraceLabel(),
                                sourcePath,
                                TraceEvents.CHANNEL_PLAY));
            }
            refreshPlayState();
        }
    }

    private void refreshPlayState() {
        // Acts only when a channel is selected and playback is channel music; the outcome is "2"
        // when the service is initialized and playing, and "3" when it is uninitialized or paused.
        if (RadioListFragment.playingChannel != null
                && PlaybackServiceUtil.isPlayChannelMusic()) {
            RadioListFragment.playingChannel.setPlayStatus("2");
            if (!PlaybackServiceUtil.isInitialized()) {
                RadioListFragment.playingChannel.setPlayStatus("3");
            } else if (PlaybackServiceUtil.isPlaying()) {
                RadioListFragment.playingChannel.setPlayStatus("2");
            } else {
                RadioListFragment.playingChannel.setPlayStatus("3");
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化频道列表
     */
    private void initChannels() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltatro.android.music.metachanged");
        filter.addAction("com.zaltatro.android.music.playstatechanged");
        filter.addAction("com.zaltatro.android.music.queuechanged");
        // Registered here and unregistered in onDestroyView; the two must stay paired.
        registerReceiver(musicReceiver, filter);
        if (channels == null) {
            channels = new ArrayList<>();
        } else {
            channels.clear();
        }
        // The argument list replaces whatever was built above; getParcelableArrayList gives null
        // when the key is absent.
        channels = getArguments().getParcelableArrayList("channel_history_list");
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        enableTitleDelegate();
        initDelegates();
        getTitleDelegate().setMenuVisible(false);
        getTitleDelegate().setTitle(getContext().getString(R.string.music_radio_history_list));
    }

    /**
     * 设置Adapter
     */
    private void setupAdapter() {
        adapter.setChannels(channels);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        // Passing null makes updateDisplayName take the name from the playback service.
        updateDisplayName(null);
    }

    /**
     * Only runs while channel music is at a valid play position. An empty displayName falls back
     * to PlaybackServiceUtil.getDisplayName(). Any exception from the lookup or the update is
     * printed and swallowed, which also skips refreshPlayState.
     */
    private void updateDisplayName(String displayName) {
        try {
            if (PlaybackServiceUtil.getPlayPos() != -1
                    && PlaybackServiceUtil.isPlayChannelMusic()) {
                Channel channel = PlaybackServiceUtil.getCurrentPlayChannel();
                if (TextUtils.isEmpty(displayName)) {
                    RadioListFragment.findChannel(
                            channel.getFmId(), channel.getFmType()).setDisplayName(
                            PlaybackServiceUtil.getDisplayName());
                } else {
                    RadioListFragment.findChannel(
                            channel.getFmId(), channel.getFmType()).setDisplayName(displayName);
                }

                refreshPlayState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the highlighted row once the queue no longer holds channel music.
     */
    private void onQueueChanged() {
        if (!PlaybackServiceUtil.isPlayChannelMusic()
                && RadioListFragment.playingChannel != null) {
            RadioListFragment.playingChannel.setPlayStatus("0");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The footer is inflated with no parent and set INVISIBLE, so it takes up space in the list
     * but shows nothing.
     */
    private View createFooterView() {
        ImageView iv = (ImageView) getContext().getLayoutInflater().inflate(
                R.layout.channel_list_footer, null);
        iv.setVisibility(View.INVISIBLE);
        return iv;
    }

    private BroadcastReceiver musicReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The "display" extra may be missing; updateDisplayName then uses the service's
            // display name.
            if ("com.zaltatro.android.music.metachanged".equals(action)) {
                updateDisplayName(intent.getStringExtra("display"));
            }  else if ("com.zaltatro.android.music.playstatechanged".equals(action)) {
                refreshPlayState();
            } else if ("com.zaltatro.android.music.queuechanged".equals(action)) {
                onQueueChanged();
            }
        }
    };

    @Override
    public void onFragmentRestart() {
        // The adapter is created in onActivityCreated, so it can still be null when this runs.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        super.onFragmentRestart();
    }

    @Override
    public void onFragmentResume() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        super.onFragmentResume();
    }

    @Override
    public void onFragmentStop() {
        super.onFragmentStop();
    }

    @Override
    public void onDestroyView() {
        // Assumes onActivityCreated has run, since adapter and imageLoader are dereferenced
        // without checks.
        adapter.release();
        imageLoader.stop();
        imageLoader.pause();
        unregisterReceiver(musicReceiver);
        super.onDestroyView();
    }
}
