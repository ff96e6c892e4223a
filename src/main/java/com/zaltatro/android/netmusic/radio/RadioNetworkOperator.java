/*
 * Queues radio channel requests onto a background looper and reports the results through
 * RadioNetworkCallback. Each request method stores its list in a field, drops any still-queued
 * message of the same kind and posts a new one, so repeated calls made before the handler runs
 * collapse into one that uses the latest list. The handler reads the field when it handles the
 * message, runs the matching protocol synchronously and then calls the callback if one is set.
 */
package com.zaltatro.android.netmusic.radio;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.common.network.RequestTiming;
import com.zaltatro.common.statistics.StatisSender;
import com.zaltatro.common.statistics.entity.StatisData;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.netmusic.channel.entity.ChannelSongsEntity;
import com.zaltatro.framework.netmusic.channel.protocol.ChannelAudienceProtocol;
import com.zaltatro.framework.netmusic.channel.protocol.ChannelClassProtocol;
import com.zaltatro.framework.netmusic.channel.protocol.ChannelRecommendProtocol;
import com.zaltatro.framework.netmusic.channel.protocol.ChannelGetSongsProtocol;
import com.zaltatro.framework.statistics.realtime.KGStatisticsRealtimeSend;

import java.util.ArrayList;

/**
 * Runs the channel protocols on its own HandlerThread, started in the constructor and ended by
 * release. Callbacks therefore run on that thread, not on the caller's.
 */
public class RadioNetworkOperator {

	private Context context;
	private NetworkHandler handler = null;
	/**
	 * The request methods hand lists over by reference with no copy, so changes the caller makes
	 * before the message is handled are seen by the protocol.
	 */
	private ArrayList<Channel> pendingChannels = null;
	private ArrayList<Channel> songChannels = null;
	private ArrayList<Channel> cachedChannels = null;
	private ArrayList<Channel> channelsToSave = null;
	/**
	 * Read on the handler thread each time it is needed. When it is null the results are dropped,
	 * and a callback set later does not receive results that were already handled.
	 */
	private RadioNetworkCallback callback = null;
	private String source;

	public RadioNetworkOperator(Context context, String source) {
		this.context = context;
		HandlerThread handlerThread = new HandlerThread("RadioNetworkOperator");
		handlerThread.start();
		// The handler is bound to the new thread's looper, so every handleMessage call runs there
		// in posting order.
		handler = new NetworkHandler(handlerThread.getLooper());
		this.source = source;
	}

	public void requestChannelSongs(ArrayList<Channel> channels) {
		pendingChannels = channels;
		// Removing first keeps at most one songs request queued.
		handler.removeMessages(1);
		handler.sendEmptyMessage(1);
	}

	public void requestChannelClasses() {
		handler.removeMessages(2);
		handler.sendEmptyMessage(2);
	}
	
	public void requestRecommendChannels() {
		handler.removeMessages(3);
		handler.sendEmptyMessage(3);
	}
	
	public void requestFillSongs(ArrayList<Channel> channels) {
		songChannels = channels;
		handler.removeMessages(4);
		handler.sendEmptyMessage(4);
	}
	
	/**
	 * Message 6 only runs ChannelAudienceProtocol over this list; nothing else is done with it
	 * here.
	 */
	public void requestSaveChannels(ArrayList<Channel> channels) {
		channelsToSave = channels;
		handler.removeMessages(6);
		handler.sendEmptyMessage(6);
	}
	
	public void setCallback(RadioNetworkCallback callback) {
		this.callback = callback;
	}

	/** Ends the thread once the requests already asked for have run. */
	public void release() {
		// Requests posted after this call are not delivered, because the looper no longer accepts
		// messages.
		handler.getLooper().quitSafely();
	}
	
	private class NetworkHandler extends Handler {

		public NetworkHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message codes: 1 loads songs for pendingChannels, 2 loads channel classes, 3 loads
			// recommend channels, 4 fills songs into songChannels, and 6 updates audience for
			// channelsToSave.
			switch (msg.what) {
			case 1:
				ChannelGetSongsProtocol channelGetSongsProtocol = new ChannelGetSongsProtocol(context);
				channelGetSongsProtocol.setForceRefresh(true);
				channelGetSongsProtocol.setForceRefresh(true);
				if (pendingChannels != null && pendingChannels.size() > 0) {
					// A null or empty result produces no callback, so the caller gets no signal in
					// that case.
					ArrayList<ChannelSongsEntity> channelSongs = channelGetSongsProtocol.requestSongs(pendingChannels, 1, true);
					if (channelSongs != null && channelSongs.size() > 0) {
						if (callback != null) {
							callback.onSongsLoaded(channelSongs);
						}
					}
				}
				break;
			case 2:
				ChannelClassProtocol channelGetClassProtocol = new ChannelClassProtocol(
						context);
				ArrayList<Channel> cc = channelGetClassProtocol.fetchChannels(true, source);
				if (cc != null && cc.size() > 0) {
					if (callback != null) {
						
						// The protocol's needLoadSongs flag tells the receiver whether songs still
						// have to be requested for these channels.
						callback.onChannelsLoaded(cc, channelGetClassProtocol.needLoadSongs());
					}
				}
				break;
			case 3:
				// One-element array used as an out parameter; the protocol may place the request
				// timing in it.
				RequestTiming[] delay = new RequestTiming[1];
				ChannelRecommendProtocol channelGetRecommendProtocol = new ChannelRecommendProtocol(context);
				ArrayList<Channel> rc = channelGetRecommendProtocol.fetchRecommendChannels(true, source, delay);
				
				if (delay[0] != null) {
					Logger.debug("zlx_rd", "request recommend channel: " + delay[0].toString());
					// The request counts as successful only when at least one channel came back.
					boolean successful = (rc == null || rc.size() == 0) ? false : true;
					RequestTiming mDelay = delay[0];
					StatisData mData = new StatisData();
					mData.setTimings(mDelay.getStartTime(), mDelay.getConnectTime(), mDelay.getResponseTime(), mDelay.getEndTime());
					mData.setType(23);
					mData.setResult(successful ? 1 : 0);
					StatisSender.send(new KGStatisticsRealtimeSend(context, mData));
				}

				// Unlike codes 1 and 2, this callback fires even with a null or empty list.
				if (callback != null) {
					callback.onRecommendChannelsLoaded(rc);
				}
				break;
			// onFillCompleted always fires, with null when there is nothing to report.
			// The list is read once: a list asked for while this one fills stays for the next message.
			case 4:
				ArrayList<Channel> fillChannels = songChannels;
				if (fillChannels != null && fillChannels.size() > 0) {
					fillChannels = fillChannelSongs(fillChannels);
				}
				if (fillChannels != null && fillChannels.size() > 0) {
					if (callback != null) {
						callback.onFillCompleted(fillChannels);
					}
				} else {
					if (callback != null) {
						callback.onFillCompleted(null);
					}
				}
				break;
			case 6:
				if (channelsToSave != null && channelsToSave.size() > 0) {
					ChannelAudienceProtocol mProtocol = new ChannelAudienceProtocol(context, channelsToSave);
					mProtocol.execute();
				}
				break;
			}
		}
	}

	/**
	 * Requests songs one channel at a time and appends every returned song to that channel. Each
	 * song overwrites the channel's flattened hash, format and size fields, so they end with the
	 * last song's values. The names come from the first song of each returned entry, and only when
	 * its display name is not empty. The given list is changed in place and returned as is.
	 */
	private ArrayList<Channel> fillChannelSongs(ArrayList<Channel> channelList) {
		ChannelGetSongsProtocol channelRecGetSongsProtocol = new ChannelGetSongsProtocol(context);
		channelRecGetSongsProtocol.setForceRefresh(true);
		ArrayList<ChannelSongsEntity> channelRecSongs = null;
		ArrayList<Channel> currentChannel = null;
		for (int i = 0; i < channelList.size(); i++) {
			if (currentChannel == null) {
				currentChannel = new ArrayList<Channel>();
			} else {
				// The same list object is reused for every request and holds only the current
				// channel.
				currentChannel.clear();
			}
			Channel mChannel = channelList.get(i);
			currentChannel.add(mChannel);
			if (channelRecSongs == null) {
				channelRecSongs = new ArrayList<ChannelSongsEntity>();
			} else {
				channelRecSongs.clear();
			}
			channelRecSongs = channelRecGetSongsProtocol.requestSongs(currentChannel, 1,
										false);
			if (channelRecSongs != null && channelRecSongs.size() > 0) {
				for (int j = 0; j < channelRecSongs.size(); j++) {
					ChannelSongsEntity song = channelRecSongs
							.get(j);
					if (song.getSongs() != null
							&& song.getSongs().size() > 0) {
						for (int k = 0; k < song.getSongs()
								.size(); k++) {
							mChannel.getSongs().add(song.getSongs().get(k));
							try {
								mChannel.setOffset(song.getOffset());
							} catch (Exception e) {

							}
							mChannel.setHashValue(song.getSongs().get(k)
									.getHashValue());
							mChannel.setExtName(song.getSongs()
									.get(k).getExtName());
							mChannel.setDuration(String.valueOf(song.getSongs()
									.get(k).getDuration()));
							mChannel.setBitrate(String.valueOf(song.getSongs()
									.get(k).getBitrate()));
							mChannel.setFileSize((int) song.getSongs()
									.get(k).getSize());
							// A failure in any of these optional fields is ignored, and the later
							// ones in this block keep their earlier values.
							try {
								mChannel.setHash320(song.getSongs()
										.get(k).getHash320());
								mChannel.setSize320(song.getSongs()
										.get(k).getSize320());
								mChannel.setM4aHash(song.getSongs()
										.get(k).getM4aHash());
								mChannel.setM4aSize(song.getSongs()
										.get(k).getM4aSize());
							} catch (Exception e) {

							}
							String displayName = song.getSongs()
									.get(k).getDisplayName();
							if (!TextUtils.isEmpty(displayName)) {
								String[] split = displayName.split("-", 2);
								// Names are taken from the first song only, split at the first
								// hyphen, so "A - B" gives artist "A" and track "B".
								if (k == 0) {
									if (split.length > 1) {// 如果歌曲名含有-
										mChannel.setDisplayName(displayName);
										mChannel.setArtistName(split[0].trim());
										mChannel.setTrackName(split[1].trim());
	
									} else {
										mChannel.setDisplayName(displayName);
										mChannel.setArtistName(displayName);
										mChannel.setTrackName(displayName);
									}
								}
							}
						}
					}
				}
			}
		}
		
		return channelList;
	}
	
	/**
	 * Every method is called on the handler thread, not on the thread that made the request.
	 */
	public interface RadioNetworkCallback {
		public void onSongsLoaded(ArrayList<ChannelSongsEntity> channelSongs);
		public void onChannelsLoaded(ArrayList<Channel> channels, boolean needLoadSongs);
		public void onRecommendChannelsLoaded(ArrayList<Channel> channels);
		public void onFillCompleted(ArrayList<Channel> songChannels);
	}
}
