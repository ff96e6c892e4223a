package com.zaltatro.android.netmusic.bills.classfication.protocol;

import android.content.Context;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.framework.netmusic.bills.entity.BillsResult;
import com.zaltatro.framework.netmusic.bills.protocol.BillsRequest;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The album module of the music service: a page of an album's songs. request blocks, throws when the
 * request fails and returns null when the service answers with a status other than 1.
 */
public class AlbumProtocol {

	public enum Type {
		album
	}

	public AlbumProtocol(Context context) {
	}

	/**
	 * The songs of the album id, page (1-based) of pageSize (-1: all), each with source as its source
	 * path and sourceType as the statistics tag.
	 */
	public BillsResult request(Type type, int id, int pageSize, int page, String source, String sourceType)
			throws Exception {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("albumid", id);
		params.put("page", page);
		params.put("pagesize", pageSize);
		BillsRequest request = new BillsRequest(CachePolicies.ALBUM_SONG, params);
		JSONObject json = request.send();
		if (json.optInt("status") != 1) {
			return null;
		}
		JSONObject data = json.getJSONObject("data");
		BillsResult result = new BillsResult();
		result.setTotal(data.getInt("total"));
		ArrayList<KGSong> songs = new ArrayList<KGSong>();
		JSONArray info = data.getJSONArray("info");
		for (int i = 0; i < info.length(); i++) {
			KGSong song = BillsRequest.parseSong(info.getJSONObject(i), source);
			song.setSourceType(sourceType);
			songs.add(song);
		}
		result.setSongs(songs);
		result.setRequestTiming(request.getRequestTiming());
		return result;
	}
}
