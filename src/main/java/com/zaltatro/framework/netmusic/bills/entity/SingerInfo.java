/*
 * A singer record that can travel in a Parcel. writeToParcel and the private constructor handle
 * the same seven fields in the same order. A new field has to be added to both at the same
 * position, or every field after it is read back wrong.
 */
package com.zaltatro.framework.netmusic.bills.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A singer as the singer page shows it: id, name, biography, picture and the counts of each tab.
 */
public class SingerInfo implements Parcelable {

	public int singerId;
	public String singerName;
	public String description;
	public String imageUrl;
	public int songCount;
	public int albumCount;
	public int mvCount;

	public SingerInfo() {
	}

	private SingerInfo(Parcel in) {
		singerId = in.readInt();
		singerName = in.readString();
		description = in.readString();
		imageUrl = in.readString();
		songCount = in.readInt();
		albumCount = in.readInt();
		mvCount = in.readInt();
	}

	@Override
	public int describeContents() {
		// 0 because the record holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(singerId);
		dest.writeString(singerName);
		dest.writeString(description);
		dest.writeString(imageUrl);
		dest.writeInt(songCount);
		dest.writeInt(albumCount);
		dest.writeInt(mvCount);
	}

	/**
	 * Parcel finds this field by its name to rebuild SingerInfo objects and arrays.
	 */
	public static final Creator<SingerInfo> CREATOR = new Creator<SingerInfo>() {
		public SingerInfo createFromParcel(Parcel in) {
			return new SingerInfo(in);
		}

		public SingerInfo[] newArray(int size) {
			return new SingerInfo[size];
		}
	};
}
