package com.zaltatro.framework.netmusic.channel.protocol;

import android.content.Context;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.common.constant.Constants;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Fetches how many listen to each channel (path CachePolicies.RADIO_AUDIENCE) into the audience cache
 * Constants.CHANNEL_AUDIENCE_FILE, which the radio's loader reads on its next load.
 */
public class ChannelAudienceProtocol {

	private final ArrayList<Channel> channels;

	public ChannelAudienceProtocol(Context context, ArrayList<Channel> channels) {
		this.channels = channels;
	}

	/** Returns whether the counts were fetched and saved. */
	public boolean execute() {
		StringBuilder ids = new StringBuilder();
		for (Channel channel : channels) {
			ids.append(ids.length() == 0 ? "" : ",").append(channel.getFmId());
		}
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("fmids", ids.toString());
		String json = new ChannelRequest(CachePolicies.RADIO_AUDIENCE, params).send();
		if (json == null) {
			return false;
		}
		ChannelRequest.save(Constants.CHANNEL_AUDIENCE_FILE, json);
		return true;
	}
}
