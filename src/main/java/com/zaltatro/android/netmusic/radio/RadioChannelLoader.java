/*
 * Builds radio Channel lists from JSON, read either from cached files in storage or from bundled
 * raw resources, and on one path writes them to the channel table. parseChannelList must run
 * first: it fills channels and records channelCount and usingRawChannels, and the song parsers
 * then attach songs to channels by array position. refreshAndSave stores a one-song summary per
 * channel in the database. getChannels also builds KGSong lists and audience counts, while
 * getLocalChannels stops after the list. Each getter clears and refills the same list it returns,
 * so a list returned earlier is changed by the next call on the same loader.
 */
package com.zaltatro.android.netmusic.radio;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.utils.SongNameParser;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.database.DatabaseContract;
import com.zaltatro.framework.database.ChannelDao;
import com.zaltatro.framework.netmusic.channel.protocol.ChannelAudienceProtocol;
import com.zaltatro.framework.song.entity.SongNameInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method synchronizes access to the shared lists or to the flags set while parsing, so one
 * instance is meant to be driven from one thread at a time.
 */
public class RadioChannelLoader {
	
	/**
	 * When null, every public getter returns its emptied list without parsing anything.
	 */
	private Context context = null;
	/**
	 * Entry count of the last channel list read with a non-"0" status. The song parsers always
	 * walk exactly this many song entries, pairing entry i with channels.get(i).
	 */
	private int channelCount = 0;

	
	private boolean initFromRadioChannels = true;//为true时不读sd卡缓存，使用raw资源
	
	/**
	 * Set by parseChannelList to true when the bundled list was read. The song parsers then also
	 * read the bundled songs resource, so songs are never paired by position with a list from the
	 * other source.
	 */
	private boolean usingRawChannels = false;
	
	private ArrayList<Channel> channels = new ArrayList<Channel>();
	/**
	 * Filled only by parseRecommendChannels, separately from channels.
	 */
	private ArrayList<Channel> recommendChannels = new ArrayList<Channel>();
	private String source;

	/**
	 * Leaves initFromRadioChannels true, so this instance reads only the bundled resources and
	 * getRecommendChannels always returns an empty list.
	 */
	public RadioChannelLoader(Context context,String source) {
		this.context = context;
		this.source = source;
	}
	
	/**
	 * Passing false lets the parsers prefer the cached files in storage whenever they exist.
	 */
	public RadioChannelLoader(Context context, boolean isInitRadioChannels,String source) {
		this.context = context;
		this.initFromRadioChannels = isInitRadioChannels;
		this.source = source;
	}
	
	/**
	 * 拉取channel数据
	 */
	public void refreshAndSave() {
		if (channels != null && channels.size() > 0) {
			channels.clear();
		}
		if (context != null) {
			// The order matters: parseChannelList sets channelCount and usingRawChannels, which
			// parseChannelSongs reads, and saveChannelsToDb writes whatever the two parsers left
			// in channels.
			parseChannelList();
			parseChannelSongs();
			saveChannelsToDb();
		}
	}
	
	/**
	 * 装载信息流电台
	 */
	public ArrayList<Channel> getChannels() {
		if (channels != null && channels.size() > 0) {
			channels.clear();
		}
		if (context != null) {
			parseChannelList();
			// Unlike parseChannelSongs, this also builds a KGSong list per channel; nothing is
			// written to the database on this path.
			parseChannelSongsDetailed();
			updateAudienceCounts();
		}
		return channels;
	}
	
	public ArrayList<Channel> getRecommendChannels() {
		if (recommendChannels != null
				&& recommendChannels.size() > 0) {
			recommendChannels.clear();
		}
		if (context != null) {
			parseRecommendChannels();
		}
		return recommendChannels;
	}
	
	/**
	 * Sets each channel's audience from the cached audience file, or runs ChannelAudienceProtocol
	 * over channels when the file is absent, initFromRadioChannels is true, or the file's status
	 * is "0". For example, an info entry with fmid 12 and online_user 340 sets audience "340" on
	 * the first channel whose fmid is 12; entries matching no channel are skipped. Any exception
	 * is printed and can leave audiences partly set.
	 */
	private void updateAudienceCounts() {
		String savePath = Constants.CHANNEL_AUDIENCE_FILE;
		try {
			if (DeviceInfo.fileExists(savePath) && !initFromRadioChannels) {
				String json = DeviceInfo.readFile(savePath, Encoding.charsetName);
				JSONObject jo = new JSONObject(json);
				if ("0".equals(jo.getString("status"))) {
					ChannelAudienceProtocol mProtocol = new ChannelAudienceProtocol(context, channels);
					mProtocol.execute();
				} else {
					JSONArray jsonArray = jo.getJSONObject("data").getJSONArray("info");
					for (int i=0; i<jsonArray.length(); i++) {
						int fmid = jsonArray.getJSONObject(i).getInt("fmid");
						jsonArray.getJSONObject(i).getString("fmtype");
						int onlineUser = jsonArray.getJSONObject(i).getInt("online_user");
						for (int w=0; w<channels.size(); w++) {
							Channel c = channels.get(w);
							if (c.getFmId() == fmid) {
								c.setAudience(""+onlineUser);
								break;
							}
						}
					}
				}
			} else {
				ChannelAudienceProtocol mProtocol = new ChannelAudienceProtocol(context, channels);
				mProtocol.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<Channel> getLocalChannels() {
		if (channels != null && channels.size() > 0) {
			channels.clear();
		}
		if (context != null) {
			parseChannelList();
		}
		return channels;
	}
	
	/**
	 * Reads the channel list and appends one Channel per data entry, using the cached file only
	 * when it exists and initFromRadioChannels is false. Any status other than "0" counts as
	 * success; a status of "0" adds nothing. A failure midway, including running out of memory, is
	 * printed and keeps the channels parsed so far.
	 */
	private void parseChannelList() {
		String savePath = Constants.CHANNEL_LIST_FILE;
		
		try {
			Logger.info("电台初始化：波尔"+initFromRadioChannels);
			Logger.info("电台初始化：地址"+savePath+" 波尔："+DeviceInfo.fileExists(savePath));
			String json = null;
			if (DeviceInfo.fileExists(savePath) && !initFromRadioChannels) {
				Logger.info("电台初始化：SD卡频道");
				usingRawChannels = false;
				json = DeviceInfo.readFile(savePath,
						Encoding.charsetName);
			}else {
				usingRawChannels = true;
				Logger.info("电台初始化：raw频道");
				json = DeviceInfo.readRawResource(context, R.raw.kgchannels,
						Encoding.charsetName);
			}

			JSONObject jo = new JSONObject(json);

			if (!"0".equals(jo.getString("status"))) {// 成功返回

				JSONArray arry = jo.getJSONArray("data");
				int jsonSize = arry.length();
				Logger.info("初始化电台频道json长度:" + jsonSize);
				channelCount = jsonSize;
				int len = arry.length();
				if (len > 0) {
					for (int x = 0; x < len; x++) {
						Channel channel = new Channel();
						channel.setSource(source);
						JSONObject rs = arry.getJSONObject(x);
						// Every channel records the total entry count, not its own position.
						channel.setRecordCount(jsonSize);
						channel.setAddTime(rs.getString("addtime"));
						try {
							// A missing or non-integer description becomes 0.
							channel.setDescription(rs.getInt("description"));
						} catch (Exception e) {
							channel.setDescription(0);
						}
						channel.setClassName(rs.getString("classname"));
						channel.setFmName(rs.getString("fmname"));
						channel.setIsNew(rs.getString("isnew"));
						channel.setFmType(rs.getInt("fmtype"));
						channel.setHeat(rs.getInt("heat"));
						channel.setFmId(rs.getInt("fmid"));
						channel.setImageUrl(rs.getString("imgurl"));
						channel.setClassId(rs.getInt("classid"));
						try {
							channel.setBannerUrl(rs.getString("banner"));
						} catch (Exception e) {
							//若json中没有banner字段，则记为"null"
							channel.setBannerUrl("null");
						}
						channels.add(channel);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Fills the flattened song fields of each channel from the songs file, pairing songs entry i
	 * with channels.get(i). Each song overwrites the same fields, so a channel ends up with the
	 * last song's name, hash, format and sizes. Entries without a songs array are skipped, and a
	 * status of "0" leaves channels unchanged.
	 */
	private void parseChannelSongs() {
		
		String savePath = Constants.CHANNEL_SONGS_FILE;
		
		try {
			String json = null;
			// usingRawChannels is checked first, so cached songs are never matched against the
			// bundled channel list.
			if (!usingRawChannels && DeviceInfo.fileExists(savePath) && !initFromRadioChannels) {
				json = DeviceInfo.readFile(savePath, Encoding.charsetName);
				
			}else {
				json = DeviceInfo.readRawResource(context, R.raw.channelsongs,
						Encoding.charsetName);
			}
			
			
			JSONObject jo = new JSONObject(json);
			if (!"0".equals(jo.getString("status"))){
				JSONArray jArray = jo.getJSONArray("data");
				int jArraysize = jArray.length();
				Logger.info("初始化电台歌曲json长度:" + jArraysize);
				int jsonlen = 0;
				if (channelCount == jArraysize) {
					jsonlen = jArraysize;
				}else {
					jsonlen = channelCount;
				}
				for (int i = 0; i < jsonlen; i++) {
					//定位JSONArray和同序号的set
					JSONObject jObject = jArray.getJSONObject(i);
					Channel channel = channels.get(i);
					JSONArray songArray = null;
						try {
							songArray = jObject.getJSONArray("songs");
						} catch (Exception e) {
							continue;
						}
					//定位JSONArray中songs下的每条歌曲
					int songCount = songArray.length(); 
					if (songCount > 0) {
						for (int j = 0; j < songCount; j++) {
							JSONObject songJson = songArray.getJSONObject(j);
							try {
								// The offset belongs to the channel entry, not the song. It is set
								// again for each song, and when it is missing the earlier value
								// stays.
								channel.setOffset(jObject.getString("offset"));
							} catch (Exception e) {
								
							}
							String songName = songJson.getString("name");
							// Split at the first hyphen and trimmed. "A - B" gives artist "A" and
							// track "B"; "X-Y-Z" gives artist "X" and track "Y-Z".
							String[] split = songName.split("-", 2);
							if (split.length > 1) {//如果歌曲名含有-
								channel.setDisplayName(songName);
								channel.setArtistName(split[0].trim());
								channel.setTrackName(split[1].trim());

							} else {
								channel.setDisplayName(songName);
								channel.setArtistName(songName);
								channel.setTrackName(songName);
							}
							channel.setHashValue(songJson.getString("hash"));
							channel.setExtName(songJson.getString("ext"));
							channel.setDuration(String.valueOf(songJson.getInt("time")));
							channel.setBitrate(String.valueOf(songJson.getInt("bitrate")));
							channel.setFileSize(songJson.getInt("size"));
							// These fields are optional. The first missing key stops the rest, so
							// the later fields keep the previous song's values.
							try {
								channel.setHash320(songJson.getString("320hash"));
								channel.setSize320(songJson.getInt("320size"));
								channel.setM4aHash(songJson.getString("m4ahash"));
								channel.setM4aSize(songJson.getInt("m4asize"));
							} catch (Exception e) {
							}
						} 
					}

				}
			}
		} catch (Exception e) {
			Logger.info("LDMSSSS" + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same pairing as parseChannelSongs, but lowercases the hashes and turns each song
	 * into a KGSong appended to channel.getSongs(). The channel's flattened hash and size fields
	 * come from the last song, while its display, artist and track names come from the first.
	 */
	private void parseChannelSongsDetailed() {
		String savePath = Constants.CHANNEL_SONGS_FILE;
		try {
			String json = null;

			if (!usingRawChannels && DeviceInfo.fileExists(savePath) && !initFromRadioChannels) {
				Logger.info("电台初始化：sd卡歌曲");
				json = DeviceInfo.readFile(savePath,
						Encoding.charsetName);
			}else {
				Logger.info("电台初始化：raw歌曲");
				json = DeviceInfo.readRawResource(context, R.raw.channelsongs,
						Encoding.charsetName);
			}
			
			JSONObject jo = new JSONObject(json);
			if (!"0".equals(jo.getString("status"))) {
				JSONArray jArray = jo.getJSONArray("data");
				int jArraysize = jArray.length();
				Logger.info("电台歌曲json长度："+jArraysize);
				int jsonlen = 0;
				if (channelCount == jArraysize) {
					jsonlen = jArraysize;
				}else {
					jsonlen = channelCount;
				}
				for (int i = 0; i < jsonlen; i++) {
					//定位到JSONArray和同序号的set
					JSONObject jObject = jArray.getJSONObject(i);
					Channel channel = channels.get(i);
					JSONArray songArray = null;
						try {
							//每个jObject下，"songs"组成的songArray
							songArray = jObject.getJSONArray("songs");
						} catch (Exception e) {
							continue;
						}
					//定位到songArray中每首歌曲
					int songCount = songArray.length(); 
					if (songCount > 0) {
						for (int j = 0; j < songCount; j++) {
							JSONObject songJson = songArray.getJSONObject(j);
							try {
								channel.setOffset(jObject.getString("offset"));
							} catch (Exception e) {
								
							}
							channel.setHashValue(songJson.getString("hash").toLowerCase());
							channel.setExtName(songJson.getString("ext"));
							channel.setDuration(String.valueOf(songJson.getInt("time")));
							channel.setBitrate(String.valueOf(songJson.getInt("bitrate")));
							channel.setFileSize(songJson.getInt("size"));
							
							try {
								channel.setHash320(songJson.getString("320hash").toLowerCase());
								channel.setSize320(songJson.getInt("320size"));
								channel.setM4aHash(songJson.getString("m4ahash").toLowerCase());
								channel.setM4aSize(songJson.getInt("m4asize"));
							} catch (Exception e) {
							}
							
							//生成kgsong,加入频道的歌曲列表
							KGSong kgsong = new KGSong(source);
							// Every song built here gets id -1 and frequency 300.
							kgsong.setId(-1L);
							kgsong.setMediaType(1);
							
							// SongNameParser supplies the display name and remark. If its display
							// name is empty, the raw name is used for the channel's names below.
							SongNameInfo songNameInfo = SongNameParser.parse(songJson.getString("name"));
							
							//给song名字
							kgsong.setDisplayName(songNameInfo.getDisplayName());
							kgsong.setRemark(songNameInfo.getRemark());
							//给song的hash为全小写
							kgsong
									.setHashValue(songJson.getString("hash")
											.toLowerCase());
							kgsong.setFrequency(300);
							kgsong.setSize(songJson.getInt("size"));
							kgsong.setExtName(songJson.getString("ext"));
							kgsong.setDuration(songJson.getInt("time"));
							kgsong.setBitrate(songJson.getInt("bitrate"));
							// Optional extras, read in order: the first missing key stops the
							// rest. A song without "320hash" still has its m4a fields but gets no
							// 320 size, ape, mv, vip or trac values.
							try {
								kgsong.setM4aHash(songJson.getString("m4ahash").toLowerCase());
								kgsong.setM4aSize(songJson.getInt("m4asize"));
								kgsong.setHash320(songJson.getString("320hash").toLowerCase());
								kgsong.setSize320(songJson.getInt("320size"));
								kgsong.setApeHash(songJson.getString("hash_ape").toLowerCase());
								kgsong.setApeSize(songJson.getInt("filesize_ape"));
								kgsong.setMvHash(songJson.getString("mvhash").toLowerCase());
								kgsong.setVip(songJson.getInt("vip"));
								kgsong.setTrac(songJson.getInt("trac"));
							} catch (Exception e) {
							}
							kgsong.setMediaType(1);
							String songName = songNameInfo.getDisplayName();
							if (TextUtils.isEmpty(songName)) {
								songName = songJson.getString("name");
							}
							String[] split = songName.split("-", 2);
							// Only the first song names the channel, split at the first hyphen in
							// the same way as parseChannelSongs.
							if (j == 0) {
								if (split.length > 1) {//如果歌曲名含有-
									channel.setDisplayName(songName);
									channel.setArtistName(split[0].trim());
									channel.setTrackName(split[1].trim());

								} else {
									channel.setDisplayName(songName);
									channel.setArtistName(songName);
									channel.setTrackName(songName);
								}
							}
							channel.getSongs().add(kgsong);
						} 
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Recommend channels come only from the cached file. When the file is absent or
	 * initFromRadioChannels is true the list stays empty, because there is no bundled fallback.
	 */
	private void parseRecommendChannels() {
		String savePath = Constants.RECOMMEND_CHANNEL_FILE;
		
		try {
			Logger.info("推荐电台初始化：布尔"+initFromRadioChannels);
			Logger.info("推荐电台初始化：地址"+savePath+" 布尔："+DeviceInfo.fileExists(savePath));
			
			if (DeviceInfo.fileExists(savePath) && !initFromRadioChannels) {
				Logger.info("推荐电台初始化：SD卡频道");
				String json = DeviceInfo.readFile(savePath, Encoding.charsetName);
				JSONObject jo = new JSONObject(json);

				if (!"0".equals(jo.getString("status"))) {// 成功返回

					JSONArray arry = jo.getJSONArray("data");
					int jsonSize = arry.length();
					int len = arry.length();
					if (len > 0) {
						for (int x = 0; x < len; x++) {
							Channel channel = new Channel();
							channel.setSource(source);
							JSONObject rs;
							try {
								// An entry that is not an object is logged and skipped, but any
								// other parse error ends the whole list at the outer catch.
								rs = arry.getJSONObject(x);
							} catch (JSONException e) {
								Logger.info("电台分类解释错误---" + e.toString());
								continue;
							}
							channel.setRecordCount(jsonSize);
							channel.setAddTime(rs.getString("addtime"));
							// position and description share one try. A missing position skips
							// description as well, which is set to 0, and position stays unset.
							try {
								channel.setPosition(rs.getInt("position"));
								channel.setDescription(rs.getInt("description"));
							} catch (Exception e) {
								channel.setDescription(0);
							}
							channel.setClassName(rs.getString("classname"));
							channel.setFmName(rs.getString("fmname"));
							channel.setIsNew(rs.getString("isnew"));
							channel.setFmType(rs.getInt("fmtype"));
							channel.setHeat(rs.getInt("heat"));
							channel.setFmId(rs.getInt("fmid"));
							channel.setImageUrl(rs.getString("imgurl"));
							channel.setClassId(rs.getInt("classid"));
							try {
								channel.setBannerUrl(rs.getString("banner"));
							} catch (Exception e) {
								//若json中没有banner字段，则记为"null"
								channel.setBannerUrl("null");
							}
							
							recommendChannels.add(channel);
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    //拿到并解析了分类列表、分类下的歌曲之后，写到SQL
	private void saveChannelsToDb() {
		// Builds one row per channel and inserts all of them in one bulk call; an empty list
		// writes nothing.
		if (channels != null && channels.size() > 0) {//再判断一下
			int len = channels.size();
			ContentValues[] cv = new ContentValues[len];
			for (int loop = 0; loop < len; loop++) {
				cv[loop] = new ContentValues();
				cv[loop].put("fmid", channels.get(loop).getFmId());
				cv[loop].put("fmname", channels.get(loop).getFmName());
				cv[loop].put("classid", channels.get(loop).getClassId());
				cv[loop].put("classname", channels.get(loop).getClassName());
				cv[loop].put("imageurl", channels.get(loop).getImageUrl());
				cv[loop].put("bannerurl", channels.get(loop).getBannerUrl());
				cv[loop].put("fmtype", channels.get(loop).getFmType());
				cv[loop].put("isnew", channels.get(loop).getIsNew());
				//以上是channel　列表接口内容，下面是后添加的歌曲接口
				cv[loop].put("hashvalue", channels.get(loop).getHashValue());
				cv[loop].put("history", 0);
				// A null or empty offset is stored as a single space.
				cv[loop].put("offset", TextUtils.isEmpty(channels.get(loop).getOffset()) ? " " : channels.get(loop).getOffset());
				cv[loop].put("displayname", channels.get(loop).getDisplayName());
				cv[loop].put("trackname", channels.get(loop).getTrackName());
				cv[loop].put("artistname", channels.get(loop).getArtistName());
				cv[loop].put("extname", channels.get(loop).getExtName());
				cv[loop].put("duration", channels.get(loop).getDuration());
				cv[loop].put("bitrate", channels.get(loop).getBitrate());
				cv[loop].put("value3", channels.get(loop).getValue3());
				cv[loop].put("value2", channels.get(loop).getValue2());
				
				cv[loop].put("m4a_hash", channels.get(loop).getM4aHash());
				cv[loop].put("hash_320", channels.get(loop).getHash320());
				cv[loop].put("size_320", channels.get(loop).getSize320());
				
				// The time is taken per row, so rows can differ by a few milliseconds, while the
				// add and modified dates within a row always match.
				long current = System.currentTimeMillis();
				cv[loop].put("add_date",current);
				cv[loop].put("modified_date", current);
			}
			ChannelDao.bulkInsert(context, DatabaseContract.Channels.CONTENT_URI, cv);
		}
	}


	/**
	 * Charset used for every file and raw resource this class reads.
	 */
	static class Encoding {
		public static String charsetName = "UTF-8";
	}

}
