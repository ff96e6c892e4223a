package com.zaltatro.android.netmusic.radio;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.helper.ImageUrlHelper;
import com.zaltatro.android.common.widget.KGGridListView;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.common.volley.toolbox.NetworkImageView;
import com.zaltatro.framework.netmusic.bean.radio.ChannelClass;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.statistics.easytrace.TraceEvents;
import com.zaltatro.framework.statistics.easytrace.task.RadioTraceTask;

import java.util.ArrayList;

/**
 * Channel rows: image, name, the current song, listen count and play state. A tap on the image and
 * name opens the channel (OnGridItemClickListener) where one is set, else it is a tap on the row; a
 * tap on the row goes through handleItemClick to the listener, and plays the channel when the
 * listener asks for it.
 */
public class ChannelListAdapter extends BaseAdapter {

	private final DelegateFragment fragment;
	private final String sourcePath;
	private RadioListFragment.ChannelListener listener;
	private final ImageLoader imageLoader;
	private final String[] playStates;
	private ArrayList<Channel> channels = new ArrayList<Channel>();
	private ChannelClass channelClass;
	private KGGridListView.OnGridItemClickListener gridItemClickListener;

	public ChannelListAdapter(DelegateFragment fragment, String sourcePath,
			RadioListFragment.ChannelListener listener, ImageLoader imageLoader) {
		this.fragment = fragment;
		this.sourcePath = sourcePath;
		this.listener = listener;
		this.imageLoader = imageLoader;
		this.playStates = fragment.getResources().getStringArray(R.array.radio_play_states);
	}

	public void setChannels(ArrayList<Channel> channels) {
		this.channels = channels != null ? channels : new ArrayList<Channel>();
	}

	public void setChannelClass(ChannelClass channelClass) {
		this.channelClass = channelClass;
	}

	public void setOnGridItemClickListener(KGGridListView.OnGridItemClickListener listener) {
		gridItemClickListener = listener;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(fragment.getContext()).inflate(R.layout.radio_channel_item, parent, false);
		Channel channel = channels.get(position);
		((TextView) view.findViewById(R.id.radio_channel_name)).setText(channel.getFmName());
		((TextView) view.findViewById(R.id.radio_channel_song)).setText(channel.getDisplayName());
		((TextView) view.findViewById(R.id.radio_channel_listen)).setText(channel.getListenCount());
		int state = "123".indexOf(channel.getPlayStatus()) + 1;
		((TextView) view.findViewById(R.id.radio_channel_state)).setText(playStates[state]);
		NetworkImageView image = (NetworkImageView) view.findViewById(R.id.radio_channel_image);
		image.setDefaultImageResId(R.drawable.radio_channel_default);
		image.setImageUrl(TextUtils.isEmpty(channel.getImageUrl()) ? null
				: ImageUrlHelper.buildUrl(fragment.getContext(), channel.getImageUrl(), 1, true), imageLoader);
		view.findViewById(R.id.radio_channel_entry).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gridItemClickListener != null) {
					gridItemClickListener.onGridItemClick(position);
				} else {
					handleItemClick(v, position);
				}
			}
		});
		return view;
	}

	/** A tap on the row at position: the listener decides, and a new channel starts playing. */
	public void handleItemClick(View view, int position) {
		if (listener == null || position < 0 || position >= channels.size()) {
			return;
		}
		Channel channel = channels.get(position);
		if (listener.onChannelSelected(channel)) {
			play(channel);
		}
		listener.onRefresh();
	}

	/** Plays the channel's songs as a channel queue, marks the row loading ("1") and records it as played. */
	private void play(Channel channel) {
		ArrayList<KGSong> songs = channel.getSongs();
		if (songs.isEmpty()) {
			fragment.showToast(R.string.radio_songs_empty);
			return;
		}
		channel.setPlayStatus("1");
		PlaybackServiceUtil.setCurrentPlayChannel(channel);
		PlaybackServiceUtil.playChannelMusic(fragment.getContext(), songs.toArray(new KGSong[songs.size()]), 0,
				channel.getFmId(), channel.getFmType());
		RadioListFragment.recordHistory(channel);
		String path = channelClass == null ? sourcePath : sourcePath + "/" + channelClass.getName();
		BackgroundServiceUtil.trace(new RadioTraceTask(channel.getFmName(), path, TraceEvents.RADIO_PLAY));
	}

	/** Lets go of the rows and the listeners once the screen's views are gone. */
	public void release() {
		listener = null;
		gridItemClickListener = null;
		channels = new ArrayList<Channel>();
	}
}
