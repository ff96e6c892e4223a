/*
 * Holds one song's data for lists and playback: its source, its names, the hash, extension, size,
 * bitrate and duration of its main file, and the hashes and sizes of other qualities. Values come
 * in through setters without checks. The only derived values are the title cut out of displayName
 * and the KGMusic built from the hash, display name and singer.
 */
package com.zaltatro.android.common.entity;

/**
 * A song, local or online: its names, its file (hash, extension, size, bitrate, duration) and the
 * hashes of its other qualities.
 */
public class KGSong {

	/**
	 * id is returned by both getId and getSongId, so the two always agree.
	 */
	private long id;
	private long mixId;
	/**
	 * source is fixed by the constructor, and no setter changes it.
	 */
	private String source;
	private String sourcePath;
	private int mediaType;
	private String displayName;
	private String remark;
	/**
	 * hashValue names the main file, while m4aHash, hash320, apeHash and sqHash name other
	 * qualities, each with its own size field.
	 */
	private String hashValue;
	private int frequency;
	private long size;
	private String extName;
	private long duration;
	private int bitrate;
	private String m4aHash;
	private int m4aSize;
	private String hash320;
	private int size320;
	private String apeHash;
	private int apeSize;
	private String mvHash;
	private int vip;
	private int trac;
	private String filePath;
	private String singerName;
	private String albumName;
	private String imageUrl;
	private int itemType;
	private String sourceType;
	private int isNew;
	private int netType;
	private int onlineFlag;
	private String sqHash;
	private int sqFileSize;
	private int feeType;
	private int srcType;
	/**
	 * Defaults to false until setLocal marks the song as also held in the local library.
	 */
	private boolean local;

	/**
	 * Only source is set here; every other field starts at null, 0 or false, so getSongName
	 * returns null until a display name is set.
	 */
	public KGSong(String source) {
		this.source = source;
	}

	public long getId() { return id; }
	public long getSongId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getSource() { return source; }
	public String getSourcePath() { return sourcePath; }
	public void setSourcePath(String sourcePath) { this.sourcePath = sourcePath; }
	public void setMediaType(int mediaType) { this.mediaType = mediaType; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public void setRemark(String remark) { this.remark = remark; }
	public String getHashValue() { return hashValue; }
	public void setHashValue(String hashValue) { this.hashValue = hashValue; }
	public void setFrequency(int frequency) { this.frequency = frequency; }
	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
	public String getExtName() { return extName; }
	public void setExtName(String extName) { this.extName = extName; }
	public long getDuration() { return duration; }
	public void setDuration(long duration) { this.duration = duration; }
	public int getBitrate() { return bitrate; }
	public void setBitrate(int bitrate) { this.bitrate = bitrate; }
	public String getM4aHash() { return m4aHash; }
	public void setM4aHash(String m4aHash) { this.m4aHash = m4aHash; }
	public int getM4aSize() { return m4aSize; }
	public void setM4aSize(int m4aSize) { this.m4aSize = m4aSize; }
	public String getHash320() { return hash320; }
	public void setHash320(String hash320) { this.hash320 = hash320; }
	public int getSize320() { return size320; }
	public void setSize320(int size320) { this.size320 = size320; }
	public void setApeHash(String apeHash) { this.apeHash = apeHash; }
	public void setApeSize(int apeSize) { this.apeSize = apeSize; }
	public String getMvHash() { return mvHash; }
	public void setMvHash(String mvHash) { this.mvHash = mvHash; }
	public void setVip(int vip) { this.vip = vip; }
	public void setTrac(int trac) { this.trac = trac; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public String getSingerName() { return singerName; }
	public void setSingerName(String singerName) { this.singerName = singerName; }
	public String getAlbumName() { return albumName; }
	public void setAlbumName(String albumName) { this.albumName = albumName; }
	public String getImageUrl() { return imageUrl; }
	/** 3: a title row of a list, not a song. */
	public int getItemType() { return itemType; }
	public void setItemType(int itemType) { this.itemType = itemType; }
	public String getSourceType() { return sourceType; }
	public void setSourceType(String sourceType) { this.sourceType = sourceType; }
	public void setIsNew(int isNew) { this.isNew = isNew; }
	public void setNetType(int netType) { this.netType = netType; }
	public void setOnlineFlag(int onlineFlag) { this.onlineFlag = onlineFlag; }
	public void setSqHash(String sqHash) { this.sqHash = sqHash; }
	public void setSqFileSize(int sqFileSize) { this.sqFileSize = sqFileSize; }
	public void setFeeType(int feeType) { this.feeType = feeType; }
	public void setSrcType(int srcType) { this.srcType = srcType; }
	/** True for an online song that the local library holds too. */
	public boolean isLocal() { return local; }
	public void setLocal(boolean local) { this.local = local; }

	/** The title: the display name after "singer - ". */
	public String getSongName() {
		// indexOf finds the first " - ". For "Singer - Title", dash is 6 and the title starts at 6
		// + 3 = 9, giving "Title"; a name with no separator, or a null name, is returned
		// unchanged.
		int dash = displayName == null ? -1 : displayName.indexOf(" - ");
		// With two separators, as in "A - B - C", only the first counts and the result is "B - C".
		return dash < 0 ? displayName : displayName.substring(dash + 3);
	}

	/** The song's id in the service's song mix, 0 when it has none. */
	public long getMixId() {
		return mixId;
	}

	/**
	 * Builds a new KGMusic from hashValue, displayName and singerName, the three fields the lyric
	 * lookup uses. A later change to this song does not reach it.
	 */
	public KGMusic toKGMusic() {
		return new KGMusic(hashValue, displayName, singerName);
	}
}
