package com.zaltatro.framework.netmusic.channel.protocol;

import android.content.Context;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.network.HttpRequestClient;
import com.zaltatro.common.network.RequestTiming;

import java.util.ArrayList;

/**
 * Fetches the recommended channels (path CachePolicies.RADIO_RECOMMEND) and keeps them as the cache
 * Constants.RECOMMEND_CHANNEL_FILE.
 */
public class ChannelRecommendProtocol {

	public ChannelRecommendProtocol(Context context) {
	}

	/**
	 * Returns the recommended channels, or null when the request fails; timing[0] gets the request's
	 * timing. saveCache writes the answer to the cache.
	 */
	public ArrayList<Channel> fetchRecommendChannels(boolean saveCache, String source, RequestTiming[] timing) {
		String json = new ChannelRequest(CachePolicies.RADIO_RECOMMEND, null).send();
		timing[0] = HttpRequestClient.getInstance().getRequestTiming();
		if (json == null) {
			return null;
		}
		try {
			ArrayList<Channel> channels = ChannelRequest.parseChannels(json, source);
			if (saveCache) {
				ChannelRequest.save(Constants.RECOMMEND_CHANNEL_FILE, json);
			}
			return channels;
		} catch (Exception e) {
			return null;
		}
	}
}
