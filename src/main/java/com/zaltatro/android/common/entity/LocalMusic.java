package com.zaltatro.android.common.entity;

import com.zaltatro.common.filemanager.entity.KGFile;

/**
 * A song of the local library (a localmusic row) with its file.
 */
public class LocalMusic {

	private long localId;
	private String displayName;
	private KGFile kgFile;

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
}
