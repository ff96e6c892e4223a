/*
 * Static, blocking requests to the music service that build entities from the JSON answer:
 * playlists by sort, a playlist's songs, the MV category tree and a category's MVs. All four go
 * through request, which sends a GET with the given CachePolicy and name-value pairs and returns
 * the answer's "data" object only when "status" is 1. A null from request becomes null from the
 * caller; a missing "info" array becomes an empty result.
 */
package com.zaltatro.android.netmusic.discovery;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.MV;
import com.zaltatro.android.mv.MvCategoryEntity;
import com.zaltatro.android.mv.MvCategoryEntity.MvParentCategory;
import com.zaltatro.android.mv.MvCategoryEntity.MvParentCategory.MvSubCategory;
import com.zaltatro.android.netmusic.discovery.entity.SpecialItem;
import com.zaltatro.common.config.CachePolicy;
import com.zaltatro.common.network.protocol.GetRequest;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The discovery screens' requests to the music service: playlists and their songs, the MV
 * categories and a category's MVs. Blocking; each returns null when the request or its answer
 * fails.
 */
public class DiscoveryProtocol {

	public static ArrayList<SpecialItem> getSpecials(String sort) {
		// Only the first page of 50 is requested; there is no paging here.
		JSONObject data = request(CachePolicies.DISCOVERY_SPECIAL, "sort", sort, "page", 1, "pagesize", 50);
		if (data == null) {
			return null;
		}
		ArrayList<SpecialItem> items = new ArrayList<SpecialItem>();
		JSONArray info = data.optJSONArray("info");
		// A missing "info" gives an empty list, not null.
		for (int i = 0; info != null && i < info.length(); i++) {
			JSONObject json = info.optJSONObject(i);
			SpecialItem item = new SpecialItem();
			item.specialId = json.optInt("specialid");
			item.specialName = json.optString("specialname");
			item.imgUrl = json.optString("imgurl");
			item.publishTime = json.optString("publishtime");
			item.playCount = json.optInt("play_count");
			items.add(item);
		}
		return items;
	}

	public static KGSong[] getSpecialSongs(int specialId, String source) {
		JSONObject data = request(CachePolicies.DISCOVERY_SPECIAL_SONG, "specialid", specialId);
		if (data == null) {
			return null;
		}
		JSONArray info = data.optJSONArray("info");
		// A missing "info" gives an empty array.
		KGSong[] songs = new KGSong[info == null ? 0 : info.length()];
		for (int i = 0; i < songs.length; i++) {
			JSONObject json = info.optJSONObject(i);
			songs[i] = new KGSong(source);
			songs[i].setDisplayName(json.optString("filename"));
			songs[i].setHashValue(json.optString("hash"));
			songs[i].setExtName(json.optString("extname"));
			songs[i].setSize(json.optLong("filesize"));
			songs[i].setBitrate(json.optInt("bitrate"));
			// The service's duration in seconds becomes milliseconds.
			songs[i].setDuration(json.optLong("duration") * 1000L);
			songs[i].setMvHash(json.optString("mvhash"));
		}
		return songs;
	}

	public static MvCategoryEntity getMvCategories() {
		JSONObject data = request(CachePolicies.MV_CATEGORY);
		if (data == null) {
			return null;
		}
		MvCategoryEntity entity = new MvCategoryEntity();
		JSONArray info = data.optJSONArray("info");
		for (int i = 0; info != null && i < info.length(); i++) {
			JSONObject json = info.optJSONObject(i);
			// Each parent is filled with its "sub" entries in order, then added; a parent without
			// "sub" stays with no sub-categories.
			MvParentCategory parent = new MvParentCategory(json.optInt("id"), json.optString("name"));
			JSONArray sub = json.optJSONArray("sub");
			for (int j = 0; sub != null && j < sub.length(); j++) {
				parent.subCategories.add(new MvSubCategory(sub.optJSONObject(j).optInt("id"),
						sub.optJSONObject(j).optString("name")));
			}
			entity.parentCategories.add(parent);
		}
		return entity;
	}

	public static ArrayList<MV> getCategoryMvs(int categoryId, String source) {
		// Only the first 50 MVs of the category are requested.
		JSONObject data = request(CachePolicies.MV_CATEGORY_MV, "categoryid", categoryId, "page", 1, "pagesize", 50);
		if (data == null) {
			return null;
		}
		ArrayList<MV> mvs = new ArrayList<MV>();
		JSONArray info = data.optJSONArray("info");
		for (int i = 0; info != null && i < info.length(); i++) {
			JSONObject json = info.optJSONObject(i);
			MV mv = new MV(source);
			mv.setMvName(json.optString("filename"));
			mv.setSingerName(json.optString("singername"));
			mv.setMvHash(json.optString("hash"));
			mv.setImageUrl(json.optString("imgurl"));
			mvs.add(mv);
		}
		return mvs;
	}

	/** The answer's "data" when its status is 1; params are name, value, name, value... */
	private static JSONObject request(CachePolicy policy, Object... params) {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		// Takes pairs in order; a trailing name without a value is dropped, e.g. ("a", 1, "b")
		// gives only a=1.
		for (int i = 0; i + 1 < params.length; i += 2) {
			// Names must be Strings; this cast runs before the try, so a wrong type throws to the
			// caller instead of giving null.
			table.put((String) params[i], params[i + 1]);
		}
		try {
			JSONObject json = new JSONObject(new GetRequest(policy, table).fetchText());
			// A missing status, a status other than 1 or a missing "data" all give null.
			return json.optInt("status") == 1 ? json.optJSONObject("data") : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
