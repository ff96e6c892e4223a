/*
 * Keeps the discovery recommendation detail on disk and turns it into a RecEntity, going to the
 * network when the stored copy is unusable. The cache file holds an 8-byte write time in
 * milliseconds, followed by the raw JSON body. getRecDetail uses the file if it is under a day old
 * or the device is offline; otherwise it sends a RecDetailRequest. RecDetailResponse.setContext
 * receives the body, keeps its text and rewrites the file only when the body carries a newer
 * timestamp. cacheRecDetail refreshes the file when it is over two hours old or when forced, and
 * getRecDetail can post such a forced refresh after a cache hit.
 */
package com.zaltatro.android.netmusic.discovery.recdetail;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.netmusic.discovery.RecEntity;
import com.zaltatro.common.config.CachePolicy;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.utils.ByteUtil;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.network.HttpRequestClient;
import com.zaltatro.common.network.RequestTiming;
import com.zaltatro.common.network.protocol.BaseRequest;
import com.zaltatro.common.network.protocol.ResponseHandler;
import com.zaltatro.common.network.type.ResponseType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecDetailCache {
	
	/**
	 * Static, so every RecDetailCache and the static nested RecDetailResponse read and write the
	 * same file.
	 */
	private static final String cachePath = Constants.DISCOVERY_REC_CACHE_PATH;
	private Context context;

	public RecDetailCache(Context context) {
		this.context = context;
	}

	/**
	 * Returns the parsed entity from cache or network, or null when no cache entity was built and
	 * the request throws. withSync only has an effect on a cache hit with a non-null handler,
	 * where it schedules a forced refresh that leaves the returned entity unchanged.
	 */
	public RecEntity getRecDetail(boolean withSync, Handler handler, String clientSource) {
		RecEntity recDetail = null;
		boolean hasCached = false;
		if(DeviceInfo.fileExists(cachePath)){
			// The first 8 bytes are the write time. A file shorter than that is treated as having
			// no cache.
			byte[] bytes = FileUtil.readBytes(cachePath, 0, 8);
			if(bytes != null && bytes.length == 8) {
				long cachedTime = ByteUtil.bytesToLong(bytes);
				Time t = new Time();
				t.setToNow();
				long now = t.toMillis(true);
				// && binds tighter than ||, so being offline accepts the cache at any age. Online,
				// a copy written 23 hours ago is used and one written 25 hours ago is not. The now
				// > cachedTime test rejects a write time that lies in the future, for example
				// after the clock was set back.
				if(now - cachedTime < DateUtils.DAY_IN_MILLIS && now > cachedTime 
						|| !FileUtil.isNetworkAvailable(context)) {
				
//				验证数据有效，无网络时都直接返回缓存数据
					Logger.debug("BLUE", "returning the cached data directly");
					// Everything after the 8-byte header is the UTF-8 JSON body as the server sent
					// it.
					bytes = FileUtil.readBytesFrom(cachePath, 8);
					try {
						String json = new String(bytes, "UTF-8");
						recDetail = new RecEntity();
						// If decoding or parsing fails, hasCached stays false and the code falls
						// through to a network request.
						hasCached = new RecDetailParser().parseRecDetail(json, recDetail, clientSource);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}	
		}
		if(!hasCached) {
			Hashtable<String, Object> params = new Hashtable<String, Object>(1);
			params.put("plat", DeviceInfo.getPlatform(context));
			params.put("version", DeviceInfo.getVersionCode(context));
			params.put("type", 2);
			RecDetailRequest requestPackage = new RecDetailRequest();
			requestPackage.setParams(params);
			RecDetailResponse responsePackage = new RecDetailResponse();
			try {
				HttpRequestClient client = HttpRequestClient.getInstance();
				client.request(requestPackage, responsePackage);
				Logger.debug("jdoe", "手机酷狗乐库");
				// The timing is read from the shared client right after this request, so it
				// reflects this call only if no other request ran in between.
				RequestTiming requestTiming = HttpRequestClient.getInstance().getRequestTiming();
				recDetail = new RecEntity();
				recDetail.setRequestTiming(requestTiming);
				// Parses the text that setContext stored on this response. The cache file itself
				// is updated inside setContext, not here.
				responsePackage.parseWithSource(recDetail, clientSource);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(withSync && handler != null) {
			// The refresh runs later on the handler's thread, so the caller gets the cached data
			// without waiting for the network.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					cacheRecDetail(true);
				}
			});
		}
		return recDetail;
	}
	
	/**
	 * Synchronized on this instance only. Unless forced, a file written under two hours ago skips
	 * the request, e.g. 90 minutes old skips and 3 hours old refetches. Returns true in every case
	 * except when the request throws.
	 */
	public synchronized boolean cacheRecDetail(boolean force) {
		boolean hasCached = false;
		if(!force && DeviceInfo.fileExists(cachePath)) {
			byte[] bytes = FileUtil.readBytes(cachePath, 0, 8);
			if(bytes != null && bytes.length == 8) {
				long cachedTime = ByteUtil.bytesToLong(bytes);
				Time t = new Time();
				t.setToNow();
				long now = t.toMillis(true);
				long twoHours = 2 * DateUtils.HOUR_IN_MILLIS;
				if(now - cachedTime < twoHours && now > cachedTime) {
					hasCached = true;
				}
			}
		}		
		
		if(!hasCached) {
			Logger.debug("BLUE", "getRecDetailDataToCache");
			Hashtable<String, Object> params = new Hashtable<String, Object>(1);
			params.put("plat", DeviceInfo.getPlatform(context));
			params.put("version", DeviceInfo.getVersionCode(context));
			params.put("type", 2);
			Logger.trace("asmith-dis", params.toString());
			RecDetailRequest requestPackage = new RecDetailRequest();
			requestPackage.setParams(params);
			RecDetailResponse responsePackage = new RecDetailResponse();
			try {
				HttpRequestClient client = HttpRequestClient.getInstance();
				// The parsed result is discarded; the only effect wanted is the cache write that
				// happens in the response's setContext.
				client.request(requestPackage, responsePackage);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * A GET with no body. The module name and cache policy are supplied to the shared
	 * HttpRequestClient, which builds and sends the request.
	 */
	public static class RecDetailRequest extends BaseRequest {

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getRequestType() {
			return "GET";
		}

		@Override
		public String getRequestModuleName() {
			return "DiscoveryRecDetail";
		}

		@Override
		public CachePolicy getCachePolicy() {
			return CachePolicies.DISCOVERY_REC_DETAIL;
		}

	}

	public static class RecDetailParser {
		
		/**
		 * Returns data.timestamp when status is 1. It returns -1 for empty text, any other status,
		 * malformed JSON or a missing key, because getInt and getJSONObject throw JSONException,
		 * which is caught here.
		 */
		public int parseTimestamp(String response) {
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					if (status == 1) {
						JSONObject data = jsonObject.getJSONObject("data");
						return data.getInt("timestamp");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return -1;
		}
		
		/** 
		 * 解析推荐详情数据，成功返回 true 
		 */  
		public boolean parseRecDetail(String response, RecEntity recDetail, String clientSource) {  
			// Anything other than status 1 returns false before the entity is touched. Missing
			// required keys (errcode, error, data, timestamp, info) throw JSONException and return
			// false, possibly after some fields were already set. The entry, song, special and
			// album arrays are optional and give empty lists when absent.
			boolean parseSuccess = false;  
			try {  
				JSONObject jsonObject = new JSONObject(response);  
				int status = jsonObject.getInt("status");  
				if (status != 1)  
					return parseSuccess;  
				recDetail.status = status;  
				recDetail.errCode = jsonObject.getInt("errcode");  
				recDetail.error = jsonObject.getString("error");  
				JSONObject jData = jsonObject.getJSONObject("data");  
				recDetail.timestamp = jData.getInt("timestamp");  
				JSONObject jInfo = jData.getJSONObject("info");  
				recDetail.entries = new ArrayList<RecEntity.Entry>();  
				JSONArray jEntryList = jInfo.optJSONArray("entry");  
				// Which extra fields are read depends on type. Any other type, including the
				// default -1, keeps only type, imgUrl and title.
				if (jEntryList != null) for (int i = 0; i < jEntryList.length(); i++) {  
					// A non-object element throws JSONException here, which fails the whole parse
					// rather than skipping the item.
					JSONObject jEntryItem = jEntryList.getJSONObject(i);  
					RecEntity.Entry entryItem = new RecEntity.Entry();  
					entryItem.type = jEntryItem.optInt("type", -1);  
					entryItem.imgUrl = jEntryItem.optString("imgurl", "");  
					entryItem.title = jEntryItem.optString("title", "");  
					JSONObject jEntryExtra = jEntryItem.optJSONObject("extra");  
					if (jEntryExtra != null) {  
						if (entryItem.type == 1) {  
							entryItem.specialName = jEntryExtra.optString("specialname", "");  
							entryItem.publishTime = jEntryExtra.optString("publishtime", "");  
							entryItem.singerName = jEntryExtra.optString("singername", "");  
							entryItem.intro = jEntryExtra.optString("intro", "");  
							entryItem.songCount = jEntryExtra.optInt("songcount", 0);  
							entryItem.specialImgUrl = jEntryExtra.optString("imgurl", "");  
							entryItem.suid = jEntryExtra.optInt("suid", -1);  
							entryItem.specialId = jEntryExtra.optInt("specialid", -1);  
							entryItem.slid = jEntryExtra.optInt("slid", -1);  
						} else if (entryItem.type == 2) {  
							entryItem.rankId = jEntryExtra.optInt("rankid", -1);  
							entryItem.rankImgUrl = jEntryExtra.optString("imgurl", "");  
							entryItem.bannerUrl = jEntryExtra.optString("bannerurl", "");  
							entryItem.rankName = jEntryExtra.optString("rankname", "");  
							entryItem.rankType = jEntryExtra.optInt("ranktype", -1);  
							entryItem.rankIntro = jEntryExtra.optString("intro", "");  
						} else if (entryItem.type == 4) {  
							entryItem.innerUrl = jEntryExtra.optString("innerurl", "");  
						} else if (entryItem.type == 5) {  
							entryItem.fmId = jEntryExtra.optInt("fmid", -1);  
							entryItem.fmType = jEntryExtra.optInt("fmtype", -1);  
						}                  
					}  
					recDetail.entries.add(entryItem);  
				}  
				recDetail.songs = new ArrayList<RecEntity.Song>();  
				JSONArray jSongList = jInfo.optJSONArray("song");  
				if (jSongList != null) for (int i = 0; i < jSongList.length(); i++) {  
					JSONObject jSongItem = jSongList.getJSONObject(i);  
					RecEntity.Song songItem = new RecEntity.Song();  
					// When setContext checks a body, it passes a null clientSource, so no source
					// string is built there.
					if (!TextUtils.isEmpty(clientSource)) {  
						songItem.source = clientSource + "/推荐/新歌首发";  
					}  
					songItem.sourceType = "3";  
					songItem.intro = jSongItem.optString("intro", "");  
					songItem.songName = jSongItem.optString("songname", "");  
					songItem.singerImgUrl = jSongItem.optString("singerimgurl", "");  
					songItem.singerName = jSongItem.optString("singername", "");  
					songItem.fileName = jSongItem.optString("filename", "");  
					songItem.fileSize = jSongItem.optInt("filesize", 0);  
					songItem.hash = jSongItem.optString("hash", "");  
					songItem.bitrate = jSongItem.optInt("bitrate", 0);  
					songItem.extName = jSongItem.optString("extname", "");  
					songItem.duration = jSongItem.optInt("duration", 0);  
					songItem.mvHash = jSongItem.optString("mvhash", "");  
					songItem.m4aFileSize = jSongItem.optInt("m4afilesize", 0);  
					songItem.hash320 = jSongItem.optString("320hash", "");  
					songItem.fileSize320 = jSongItem.optInt("320filesize", 0);  
					songItem.sqHash = jSongItem.optString("sqhash", "");  
					songItem.sqFileSize = jSongItem.optInt("sqfilesize", 0);  
					songItem.feeType = jSongItem.optInt("feetype", -1);  
					songItem.addTime = jSongItem.optString("addtime", "");  
					// Only an isfirst value of exactly 1 counts as true; absent, 0 or any other
					// number gives false.
					int first = jSongItem.optInt("isfirst", 0);  
					songItem.isFirst = first == 1;  
					recDetail.songs.add(songItem);  
				}  
				
				recDetail.playlists = new ArrayList<RecEntity.Playlist>();  
				JSONArray jSpecialList = jInfo.optJSONArray("special");  
				if (jSpecialList != null) for (int i = 0; i < jSpecialList.length(); i++) {  
					JSONObject jSpecialItem = jSpecialList.getJSONObject(i);  
					// Regular playlists are parsed as non-custom, with no title.
					recDetail.playlists.add(parsePlaylist(jSpecialItem, false, 0, null));  
				}  
				
				recDetail.albums = new ArrayList<RecEntity.Album>();  
				JSONArray jAlbumList = jInfo.optJSONArray("album");  
				if (jAlbumList != null) for (int i = 0; i < jAlbumList.length(); i++) {  
					JSONObject jAlbumItem = jAlbumList.getJSONObject(i);  
					RecEntity.Album albumItem = new RecEntity.Album();  
					albumItem.albumName = jAlbumItem.optString("albumname", "");  
					albumItem.imgUrl = jAlbumItem.optString("imgurl", "");  
					albumItem.publishTime = jAlbumItem.optString("publishtime", "");  
					albumItem.singerId = jAlbumItem.optInt("singerid", 0);  
					albumItem.singerName = jAlbumItem.optString("singername", "");  
					albumItem.albumId = jAlbumItem.optInt("albumid", 0);  
					albumItem.intro = jAlbumItem.optString("intro", "");  
					recDetail.albums.add(albumItem);  
				}  
				
				// 自定义歌单  
				JSONArray jCustomPlaylist = jInfo.optJSONArray("custom_special");  
				// The two custom lists are created only when custom_special holds a first group.
				// Otherwise they keep whatever values the entity already had.
				if (jCustomPlaylist != null && jCustomPlaylist.optJSONObject(0) != null) {    
					recDetail.firstCustomPlaylists = new ArrayList<RecEntity.Playlist>();  
					recDetail.secondCustomPlaylists = new ArrayList<RecEntity.Playlist>();  
					
					JSONArray jFirstGroupList = jCustomPlaylist.optJSONObject(0).optJSONArray("special");  
					recDetail.firstCustomIcon = jCustomPlaylist.optJSONObject(0).optString("icon");  
					// isNull also returns true for an index past the end. A one-group array
					// therefore leaves the second list empty and leaves the second icon and title
					// as they were.
					if(!jCustomPlaylist.isNull(1)){
						recDetail.secondCustomIcon = jCustomPlaylist.optJSONObject(1).optString("icon");
						recDetail.secondCustomTitle = jCustomPlaylist.optJSONObject(1).optString("title");
					}
					// The first title must be set before its loop, because parsePlaylist copies it
					// into each playlist of that group.
					recDetail.firstCustomTitle = jCustomPlaylist.optJSONObject(0).optString("title");  
					
					if (jFirstGroupList != null) for (int i = 0; i < jFirstGroupList.length(); i++) {  
						JSONObject jPlaylistItem = jFirstGroupList.getJSONObject(i);  
						recDetail.firstCustomPlaylists.add(parsePlaylist(jPlaylistItem, true, 1, recDetail.firstCustomTitle));  
					} 
					
					if(!jCustomPlaylist.isNull(1)){
						JSONArray jSecondGroupList = jCustomPlaylist.optJSONObject(1).optJSONArray("special");  
						if (jSecondGroupList != null) for (int i = 0; i < jSecondGroupList.length(); i++) {  
							JSONObject jPlaylistItem = jSecondGroupList.getJSONObject(i);  
							recDetail.secondCustomPlaylists.add(parsePlaylist(jPlaylistItem, true, 2, recDetail.secondCustomTitle));  
						} 
					}
					 
				}  
				parseSuccess = true;  
			} catch (JSONException e) {  
				e.printStackTrace();  
			}  
			return parseSuccess;  
		}  

		/** 
		 * 解析歌单内容信息 
		 * @throws JSONException 
		 */  
		private static RecEntity.Playlist parsePlaylist(JSONObject jPlaylistItem, 
				boolean isCustomPlaylist, int customIdx, String customName) throws JSONException {                 
			// A custom playlist gets index 1 or 2 for its group and the group's title, but only
			// when that title is non-empty. Non-custom calls leave isCustom and customIndex at
			// whatever Playlist starts with. The JSONException from a non-object song element
			// propagates and fails parseRecDetail.
			RecEntity.Playlist playlistItem = new RecEntity.Playlist();  
			if (isCustomPlaylist) {  
				playlistItem.isCustom = true;  
				playlistItem.customIndex = customIdx;  
			}  
			playlistItem.specialName = jPlaylistItem.optString("specialname", "");  
			playlistItem.publishTime = jPlaylistItem.optString("publishtime", "");  
			playlistItem.singerName = jPlaylistItem.optString("singername", "");  
			playlistItem.intro = jPlaylistItem.optString("intro", "");  
			playlistItem.songNames = new ArrayList<String>();  
			
			JSONArray jSonglist = jPlaylistItem.optJSONArray("songs");  
			if (jSonglist != null) for (int j = 0; j < jSonglist.length(); j++) {  
				String songName = jSonglist.getJSONObject(j).optString("songname", "");  
				playlistItem.songNames.add(songName);  
			}  
			
			playlistItem.songCount = jPlaylistItem.optInt("songcount", 0);  
			playlistItem.imgUrl = jPlaylistItem.optString("imgurl", "");  
			playlistItem.suid = jPlaylistItem.optInt("suid", 0);  
			playlistItem.specialId = jPlaylistItem.optInt("specialid", 0);  
			playlistItem.slid = jPlaylistItem.optInt("slid", 0);   
			playlistItem.playCount = jPlaylistItem.optInt("play_count", 0);   
			if (!TextUtils.isEmpty(customName)) {  
				playlistItem.customTitle = customName;    
			}     
			return playlistItem;  
		}  

	}

	public static class RecDetailResponse implements ResponseHandler<RecEntity>{
		
		/**
		 * Holds the body text from setContext until parseWithSource reads it, so one instance
		 * serves one request.
		 */
		private String responseJson;

		@Override
		public void onHeaderException(int errCode, String requestType, int statusCode, Header[] headers) {
		}

		@Override
		public void onContentException(int errCode, String errorInfo, int statusCode, byte[] byteArray) {
		}

		@Override
		public void setContext(byte[] byteArray) {
			// An empty or null body is ignored. responseJson keeps its earlier value and the cache
			// file stays as it was.
			if(byteArray == null || byteArray.length <= 0) {
				return;
			}
			try {
				RecDetailParser parser = new RecDetailParser();
				responseJson = new String(byteArray, "UTF-8");
				Logger.trace("asmith-dis", responseJson);
//				更新缓存
				FileUtil.prepareFile(cachePath, 0);
				int cachedTimestamp = -1;
				// Compares against the stored body's timestamp. A missing or unparsable old body
				// gives -1, so any valid new timestamp wins. With a cached timestamp of 100, a new
				// 101 rewrites the file and a new 100 does not.
				byte[] bytes = FileUtil.readBytesFrom(cachePath, 8);
				if(bytes != null 
						&& bytes.length != 0) {
					String json = new String(bytes, "UTF-8");
					cachedTimestamp = parser.parseTimestamp(json);
				}
				int newTimestamp = parser.parseTimestamp(responseJson);

				Logger.debug("BLUE", "DiscoveryRecDetail cached: " + cachedTimestamp + ", new: " + newTimestamp);
				// The file is rewritten only for a strictly newer, valid timestamp of a body that
				// parses. An equal timestamp keeps the old write time, so the cache keeps ageing
				// and will be refetched again.
				if (newTimestamp > cachedTimestamp && newTimestamp != -1
						&& parser.parseRecDetail(responseJson, new RecEntity(), null)) {
					Time t = new Time();
					t.setToNow();
					long now = t.toMillis(true);
					// The header is written first and the raw bytes appended after it, giving the
					// 8-byte-then-JSON layout that getRecDetail and cacheRecDetail read.
					bytes = ByteUtil.longToBytes(now);
					FileUtil.writeBytes(cachePath, bytes);
					FileUtil.appendBytes(cachePath, byteArray);
				}
			} catch (Exception e) {
				// A failure while updating the cache is only logged. If responseJson was assigned
				// before the failure, it can still be parsed.
				e.printStackTrace();
			}
		}
		
		@Override
		public void getResponseData(Object info) {
			// Parses with no client source, so songs parsed this way get no source string.
			this.parseResponse((RecEntity) info);
		}
		
		public void parseResponse(RecEntity recDetail) {
			this.parseWithSource(recDetail, null);
		}
		
		public void parseWithSource(RecEntity recDetail, String clientSource) {
			// The parse result is ignored. A caller cannot tell failure from success, except by
			// the state of the entity, which may be partly filled.
			new RecDetailParser().parseRecDetail(responseJson, recDetail, clientSource);
		}

		@Override
		public ResponseType getResponseType() {
			return ResponseType.JSON;
		}

	}

}
