package com.zaltatro.framework.netmusic.radio;

import android.os.Handler;
import android.view.View;

import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.netmusic.bills.SingerDetailFragment;
import com.zaltatro.framework.netmusic.bills.protocol.SingerProtocol;
import com.zaltatro.framework.netmusic.channel.entity.ChannelSongsEntity;
import com.zaltatro.framework.netmusic.channel.protocol.ChannelGetSongsProtocol;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.util.ArrayList;

/**
 * Starts a radio channel: loads its first songs through the radio's channel protocol on the
 * fragment's work looper and hands them to the listener on the main thread (null when the load
 * fails). A singer's channel (type SINGER_CHANNEL) is the channel of the singer page's singer.
 */
public class RadioController {

	public static final int SINGER_CHANNEL = 101;

	private static final int SONG_COUNT = 20;

	public interface OnRadioSongsListener {
		void onSongsLoaded(KGSong[] songs);

		void onChannelSongsLoaded(KGSong[] songs, int fmId, int fmType);
	}

	private final DelegateFragment fragment;
	private final OnRadioSongsListener listener;
	private String source;

	public RadioController(DelegateFragment fragment, OnRadioSongsListener listener, String source) {
		this.fragment = fragment;
		this.listener = listener;
		this.source = source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/** Loads the songs of channel fmId of fmType from offset (0: its start); anchor is the tapped view. */
	public void startRadio(View anchor, final int fmId, final int offset, final int fmType) {
		new Handler(fragment.getWorkLooper()).post(new Runnable() {
			public void run() {
				int id = fmId;
				KGSong[] songs = null;
				try {
					if (fmType == SINGER_CHANNEL) {
						id = SingerProtocol.searchSinger(SingerDetailFragment.getSingerName()).info.singerId;
					}
					Channel channel = new Channel();
					channel.setFmId(id);
					channel.setFmType(fmType);
					channel.setOffset(offset > 0 ? String.valueOf(offset) : "");
					channel.setSourcePath(source);
					ArrayList<Channel> channels = new ArrayList<Channel>();
					channels.add(channel);
					ArrayList<ChannelSongsEntity> result = new ChannelGetSongsProtocol(fragment.getContext())
							.requestSongs(channels, SONG_COUNT, false);
					if (result != null && !result.isEmpty()) {
						channel.setOffset(result.get(0).getOffset());
						PlaybackServiceUtil.setCurrentPlayChannel(channel);
						ArrayList<KGSong> list = result.get(0).getSongs();
						songs = list.toArray(new KGSong[list.size()]);
					}
				} catch (Exception e) {
					songs = null;
				}
				final KGSong[] loaded = songs;
				final int channelId = id;
				fragment.runOnUITread(new Runnable() {
					public void run() {
						listener.onChannelSongsLoaded(loaded, channelId, fmType);
					}
				});
			}
		});
	}
}
