package com.zaltatro.framework.download.data.model;

/**
 * A file to download: where it goes, its name and extension.
 */
public class DownloadFileEntity {

	public final String path, displayName, extension;

	public DownloadFileEntity(String path, String displayName, String extension) {
		this.path = path;
		this.displayName = displayName;
		this.extension = extension;
	}
}
