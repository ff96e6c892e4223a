package com.zaltatro.framework.netmusic.channel.protocol;

import android.content.Context;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.utils.DeviceInfo;

import java.util.ArrayList;

/**
 * Fetches the radio's channel list (path CachePolicies.RADIO_CHANNELS) and keeps it as the list cache
 * Constants.CHANNEL_LIST_FILE.
 */
public class ChannelClassProtocol {

	private boolean needLoadSongs = false;

	public ChannelClassProtocol(Context context) {
	}

	/**
	 * Returns the channels, or null when the request fails. saveCache writes the answer to the list
	 * cache; needLoadSongs() then tells whether it differs from the list cached before.
	 */
	public ArrayList<Channel> fetchChannels(boolean saveCache, String source) {
		String json = new ChannelRequest(CachePolicies.RADIO_CHANNELS, null).send();
		if (json == null) {
			return null;
		}
		try {
			ArrayList<Channel> channels = ChannelRequest.parseChannels(json, source);
			if (saveCache) {
				String path = Constants.CHANNEL_LIST_FILE;
				needLoadSongs = !DeviceInfo.fileExists(path) || !json.equals(DeviceInfo.readFile(path, "UTF-8"));
				ChannelRequest.save(path, json);
			}
			return channels;
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether the last fetched list changed the cached one, so its channels' songs must be loaded again. */
	public boolean needLoadSongs() {
		return needLoadSongs;
	}
}
