package com.zaltatro.framework.netmusic.channel.protocol;

import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.common.config.CachePolicy;
import com.zaltatro.common.network.protocol.GetRequest;
import com.zaltatro.common.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One GET of a radio path of the music service through the app's network client; its answer is JSON
 * with a "status" ("0" = failure) and "data".
 */
class ChannelRequest extends GetRequest {

	ChannelRequest(CachePolicy policy, Hashtable<String, Object> params) {
		super(policy, params);
	}

	/** Sends the request and returns the answer, or null when it fails or its status is "0". */
	String send() {
		try {
			String body = fetchText();
			return "0".equals(new JSONObject(body).getString("status")) ? null : body;
		} catch (Exception e) {
			return null;
		}
	}

	/** Saves an answer as the cache file the radio's loader reads; a failed write only loses the cache. */
	static void save(String path, String json) {
		try {
			DeviceInfo.writeFile(path, json, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The channels of a list answer ("data": [{fmid, fmtype, fmname, classid, classname, imgurl, banner}]). */
	static ArrayList<Channel> parseChannels(String json, String source) throws Exception {
		ArrayList<Channel> channels = new ArrayList<Channel>();
		JSONArray data = new JSONObject(json).getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);
			Channel channel = new Channel();
			channel.setSource(source);
			channel.setFmId(o.getInt("fmid"));
			channel.setFmType(o.getInt("fmtype"));
			channel.setFmName(o.getString("fmname"));
			channel.setClassId(o.getInt("classid"));
			channel.setClassName(o.getString("classname"));
			channel.setImageUrl(o.optString("imgurl"));
			channel.setBannerUrl(o.optString("banner"));
			channel.setIsNew(o.optString("isnew"));
			channels.add(channel);
		}
		return channels;
	}
}
