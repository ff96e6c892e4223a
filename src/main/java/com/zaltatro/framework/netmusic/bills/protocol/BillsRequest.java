package com.zaltatro.framework.netmusic.bills.protocol;

import com.zaltatro.common.config.CachePolicy;
import com.zaltatro.common.network.HttpRequestClient;
import com.zaltatro.common.network.RequestTiming;
import com.zaltatro.common.network.protocol.GetRequest;
import com.zaltatro.android.common.entity.KGSong;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * One GET of the singer and album modules: sends params to a CachePolicies path through the app's
 * network client and gives the answer's JSON, with the timing of the request.
 */
public class BillsRequest extends GetRequest {

	private String url;
	private RequestTiming timing;

	public BillsRequest(CachePolicy policy, Hashtable<String, Object> params) {
		super(policy, params);
	}

	/** Sends the request; the answer's JSON (status 1 or not), or an exception when it fails. */
	public JSONObject send() throws Exception {
		url = HttpRequestClient.getUrl(this);
		String body;
		try {
			body = fetchText();
		} finally {
			timing = HttpRequestClient.getInstance().getRequestTiming();
		}
		return new JSONObject(body);
	}

	public String getUrl() {
		return url;
	}

	public RequestTiming getRequestTiming() {
		return timing;
	}

	/** A song of an answer's list, in the format of the service's song lists. */
	public static KGSong parseSong(JSONObject json, String source) {
		KGSong song = new KGSong(source);
		song.setDisplayName(json.optString("filename"));
		int dash = json.optString("filename").indexOf(" - ");
		if (dash > 0) {
			song.setSingerName(json.optString("filename").substring(0, dash));
		}
		song.setHashValue(json.optString("hash").toLowerCase());
		song.setSize(json.optLong("filesize"));
		song.setBitrate(json.optInt("bitrate"));
		song.setExtName(json.optString("extname"));
		song.setDuration(json.optLong("duration") * 1000L);
		song.setMvHash(json.optString("mvhash"));
		song.setHash320(json.optString("320hash"));
		song.setSize320(json.optInt("320filesize"));
		return song;
	}
}
