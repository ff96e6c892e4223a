/*
 * Plain mutable record of one song file's id and text fields, read and written only through its
 * getters and setters, which neither check nor copy values; a field never set stays 0 or null.
 */
package com.zaltatro.common.filemanager.entity;

/**
 * A song file on the phone: one row of the library's kgfile table.
 */
public class KGFile {

	private long fileId;
	/**
	 * FileServiceHelper.deleteFile builds a java.io.File from this path, so a null path there
	 * throws NullPointerException.
	 */
	private String filePath;
	private String fileName;
	private String extension;
	private String title;
	private String artistName;

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}
}
