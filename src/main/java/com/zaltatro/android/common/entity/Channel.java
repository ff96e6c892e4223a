/*
 * Holds one radio channel row: its fmId and fmType, its listing fields, the fields of the song it
 * is currently on, its play status and a list of songs it owns. Plain getters and setters share
 * these fields with no checks. Parcelable support carries only a subset across a Parcel, so a
 * channel passed that way arrives with just those values.
 */
package com.zaltatro.android.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A radio channel: its identity (fmId + fmType), its list data, the fields of its current song and
 * the row's play status ("0" idle, "1" chosen, "2" playing, "3" paused).
 */
public class Channel implements Parcelable {

	/**
	 * fmId and fmType together identify the channel, and both are written first to a Parcel.
	 */
	private int fmId;
	private int fmType;
	private String fmName;
	private int classId;
	private String className;
	private String source;
	private String sourcePath;
	private int recordCount;
	private String addTime;
	private int description;
	private String isNew;
	private int heat;
	private int position;
	private String imageUrl;
	private String bannerUrl;
	private String offset;
	private String displayName;
	private String artistName;
	private String trackName;
	private String hashValue;
	private String extName;
	private String duration;
	private String bitrate;
	private int fileSize;
	private String hash320;
	private int size320;
	private String m4aHash;
	private int m4aSize;
	private String value2;
	private String value3;
	/**
	 * Starts at "0", so a new channel shows as idle until a status is set.
	 */
	private String playStatus = "0";
	private String listenCount;
	private String audience;
	/**
	 * Created with the channel and never replaced, so getSongs hands out this same mutable list
	 * for callers to fill or clear.
	 */
	private ArrayList<KGSong> songs = new ArrayList<KGSong>();

	/**
	 * Leaves every field at its default, which createFromParcel relies on before it assigns the
	 * parcelled fields.
	 */
	public Channel() {
	}

	public int getFmId() { return fmId; }
	public void setFmId(int fmId) { this.fmId = fmId; }
	public int getFmType() { return fmType; }
	public void setFmType(int fmType) { this.fmType = fmType; }
	public String getFmName() { return fmName; }
	public void setFmName(String fmName) { this.fmName = fmName; }
	public int getClassId() { return classId; }
	public void setClassId(int classId) { this.classId = classId; }
	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }
	public String getSource() { return source; }
	public void setSource(String source) { this.source = source; }
	public String getSourcePath() { return sourcePath; }
	public void setSourcePath(String sourcePath) { this.sourcePath = sourcePath; }
	public void setRecordCount(int recordCount) { this.recordCount = recordCount; }
	public void setAddTime(String addTime) { this.addTime = addTime; }
	public void setDescription(int description) { this.description = description; }
	public String getIsNew() { return isNew; }
	public void setIsNew(String isNew) { this.isNew = isNew; }
	public void setHeat(int heat) { this.heat = heat; }
	public void setPosition(int position) { this.position = position; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public String getBannerUrl() { return bannerUrl; }
	public void setBannerUrl(String bannerUrl) { this.bannerUrl = bannerUrl; }
	/**
	 * offset doubles as the key returned by getSongsKey, so changing it through setOffset also
	 * changes that key.
	 */
	public String getOffset() { return offset; }
	public void setOffset(String offset) { this.offset = offset; }
	/** The key under which the channel's current batch of songs is stored: its offset. */
	public String getSongsKey() { return offset; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getArtistName() { return artistName; }
	public void setArtistName(String artistName) { this.artistName = artistName; }
	public String getTrackName() { return trackName; }
	public void setTrackName(String trackName) { this.trackName = trackName; }
	public String getHashValue() { return hashValue; }
	public void setHashValue(String hashValue) { this.hashValue = hashValue; }
	public String getExtName() { return extName; }
	public void setExtName(String extName) { this.extName = extName; }
	public String getDuration() { return duration; }
	public void setDuration(String duration) { this.duration = duration; }
	public String getBitrate() { return bitrate; }
	public void setBitrate(String bitrate) { this.bitrate = bitrate; }
	public void setFileSize(int fileSize) { this.fileSize = fileSize; }
	public String getHash320() { return hash320; }
	public void setHash320(String hash320) { this.hash320 = hash320; }
	public int getSize320() { return size320; }
	public void setSize320(int size320) { this.size320 = size320; }
	public String getM4aHash() { return m4aHash; }
	public void setM4aHash(String m4aHash) { this.m4aHash = m4aHash; }
	public void setM4aSize(int m4aSize) { this.m4aSize = m4aSize; }
	public String getValue2() { return value2; }
	public String getValue3() { return value3; }
	public String getPlayStatus() { return playStatus; }
	public void setPlayStatus(String playStatus) { this.playStatus = playStatus; }
	public String getListenCount() { return listenCount; }
	public void setListenCount(String listenCount) { this.listenCount = listenCount; }
	public void setAudience(String audience) { this.audience = audience; }
	/**
	 * The trace label is the channel name, fmName, not a separate field.
	 */
	public String getTraceLabel() { return fmName; }
	public ArrayList<KGSong> getSongs() { return songs; }

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written to the parcel.
		return 0;
	}

	/**
	 * Writes twelve fields in a fixed order: fmId, fmType, fmName, classId, className, sourcePath,
	 * imageUrl, bannerUrl, offset, displayName, playStatus, listenCount. createFromParcel must
	 * read them in this same order and with the same types, or values shift into the wrong fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields left out here, such as source, the current song's hashes and sizes, and songs,
		// reach the other side as null, 0 or an empty list.
		dest.writeInt(fmId);
		dest.writeInt(fmType);
		dest.writeString(fmName);
		dest.writeInt(classId);
		dest.writeString(className);
		dest.writeString(sourcePath);
		dest.writeString(imageUrl);
		dest.writeString(bannerUrl);
		dest.writeString(offset);
		dest.writeString(displayName);
		// playStatus travels as a string, so a paused or playing status survives the parcel.
		dest.writeString(playStatus);
		dest.writeString(listenCount);
	}

	/**
	 * CREATOR rebuilds a Channel through the empty constructor and reads straight into its fields.
	 */
	public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
		public Channel createFromParcel(Parcel in) {
			Channel c = new Channel();
			c.fmId = in.readInt();
			c.fmType = in.readInt();
			c.fmName = in.readString();
			c.classId = in.readInt();
			c.className = in.readString();
			c.sourcePath = in.readString();
			c.imageUrl = in.readString();
			c.bannerUrl = in.readString();
			c.offset = in.readString();
			c.displayName = in.readString();
			// A null playStatus written by the sender comes back as null here, replacing the "0"
			// default.
			c.playStatus = in.readString();
			c.listenCount = in.readString();
			return c;
		}

		// Returns an array of nulls of the given size, for the caller to fill.
		public Channel[] newArray(int size) {
			return new Channel[size];
		}
	};
}
