package com.zaltatro.android.common.entity;

import com.zaltatro.common.filemanager.entity.KGFile;

/**
 * A song of the local library (a localmusic row) with its file.
 */
public class LocalMusic {

	private long localId;
	private String displayName;
	private KGFile kgFile;
	private String source;
	private String uniqueKey;
	private String transferTag;

	public LocalMusic() {
	}

	/** A song that is not in the library yet, found through source. */
	public LocalMusic(String source) {
		this.source = source;
	}

	public long getLocalId() {
		return localId;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public KGFile getKGFile() {
		return kgFile;
	}

	public void setKGFile(KGFile kgFile) {
		this.kgFile = kgFile;
	}

	public long getFileId() {
		return kgFile == null ? -1 : kgFile.getFileId();
	}

	public KGFile getFileInfo() {
		return kgFile;
	}

	public String getFilePath() {
		return kgFile.getFilePath();
	}

	public String getLocalPath() {
		return kgFile.getFilePath();
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	/** The tag of the phone-to-phone transfer that brings this song. */
	public String getTransferTag() {
		return transferTag;
	}

	public void setTransferTag(String transferTag) {
		this.transferTag = transferTag;
	}
}
