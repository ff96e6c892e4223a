package com.zaltatro.android.common.entity;

/**
 * A song, local or online: its names, its file (hash, extension, size, bitrate, duration) and the
 * hashes of its other qualities.
 */
public class KGSong {

	private long id;
	private String source;
	private String sourcePath;
	private int mediaType;
	private String displayName;
	private String remark;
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

	public KGSong(String source) {
		this.source = source;
	}

	public long getId() { return id; }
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
}
