package com.zaltatro.framework.netmusic.channel.protocol;

import android.content.Context;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.network.HttpRequestClient;
import com.zaltatro.common.network.RequestTiming;
import com.zaltatro.framework.netmusic.channel.entity.ChannelSongsEntity;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the next songs of channels (path CachePolicies.RADIO_SONGS): for each channel, count songs
 * from its offset ("" = the start), with the offset of the batch after them.
 */
public class ChannelGetSongsProtocol {

	private boolean forceRefresh = false;
	private RequestTiming requestTiming;

	public ChannelGetSongsProtocol(Context context) {
	}

	/** Every request goes to the service; the flag is kept for callers that ask for it. */
	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	/**
	 * One entry per channel, in the channels' order, or null when the request fails. saveCache writes
	 * the answer as the songs cache Constants.CHANNEL_SONGS_FILE, which pairs with the channel list
	 * by order.
	 */
	public ArrayList<ChannelSongsEntity> requestSongs(ArrayList<Channel> channels, int count, boolean saveCache) {
		StringBuilder fm = new StringBuilder();
		for (Channel channel : channels) {
			fm.append(fm.length() == 0 ? "" : ",").append(channel.getFmId()).append(':').append(channel.getFmType())
					.append(':').append(channel.getOffset() == null ? "" : channel.getOffset().trim());
		}
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("fm", fm.toString());
		params.put("size", count);
		String json = new ChannelRequest(CachePolicies.RADIO_SONGS, params).send();
		requestTiming = HttpRequestClient.getInstance().getRequestTiming();
		if (json == null) {
			return null;
		}
		try {
			ArrayList<ChannelSongsEntity> result = new ArrayList<ChannelSongsEntity>();
			JSONArray data = new JSONObject(json).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject o = data.getJSONObject(i);
				ChannelSongsEntity entity = new ChannelSongsEntity();
				entity.setFmId(o.getInt("fmid"));
				entity.setFmType(o.getInt("fmtype"));
				entity.setOffset(o.getString("offset"));
				JSONArray songs = o.getJSONArray("songs");
				String source = i < channels.size() ? channels.get(i).getSourcePath() : null;
				for (int j = 0; j < songs.length(); j++) {
					JSONObject s = songs.getJSONObject(j);
					KGSong song = new KGSong(source);
					song.setDisplayName(s.getString("name"));
					song.setHashValue(s.getString("hash").toLowerCase());
					song.setExtName(s.getString("ext"));
					song.setDuration(s.getInt("time"));
					song.setBitrate(s.getInt("bitrate"));
					song.setSize(s.getLong("size"));
					entity.getSongs().add(song);
				}
				result.add(entity);
			}
			if (saveCache) {
				ChannelRequest.save(Constants.CHANNEL_SONGS_FILE, json);
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	public RequestTiming getRequestTiming() {
		return requestTiming;
	}
}
