/*
 * Holds one page of lyric-search results: the answer's status and error fields, plus a LyricData
 * with the total, a timestamp and the LyricInfo songs. getTotalCount reads the total through the
 * result, so callers get 0 instead of a NullPointerException before a result is set. Both nested
 * types are inner, non-static classes, so each instance needs an enclosing LyricSearchResponse and
 * is created as response.new LyricData().
 */
package com.zaltatro.framework.netmusic.search.entity;

import java.util.ArrayList;

/**
 * One page of a lyric search: status and error of the answer, and its data (total and the songs
 * whose lyrics hold the keyword).
 */
public class LyricSearchResponse extends SearchResponse {

	/**
	 * Kept as a plain int and never compared with the success flag of SearchResponse here, so
	 * whoever fills the response must set both.
	 */
	private int status;

	private int errorCode;

	private String errorMessage;

	/**
	 * Stays null until setResult is called; getTotalCount is the null-checked way to read its
	 * total.
	 */
	private LyricData result;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public LyricData getResult() {
		return result;
	}

	public void setResult(LyricData result) {
		this.result = result;
	}

	/** The data's total, 0 without data. */
	public long getTotalCount() {
		// Widens the int total to long. For example, a result with total 35 gives 35, while a
		// response with no result gives 0, whether the search failed or simply found nothing.
		return result != null ? result.getTotal() : 0;
	}

	public class LyricData {

		private int total;

		private long timestamp;

		/**
		 * Null until setLyricInfos is called, since no empty list is created, so callers must
		 * check it before iterating.
		 */
		private ArrayList<LyricInfo> lyricInfos;

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public ArrayList<LyricInfo> getLyricInfos() {
			return lyricInfos;
		}

		public void setLyricInfos(ArrayList<LyricInfo> lyricInfos) {
			this.lyricInfos = lyricInfos;
		}
	}

	/** One song whose lyric holds the keyword; album, MV type and track and pay data are not sent. */
	public class LyricInfo {

		/**
		 * Nothing in this class assigns albumName, mvType, mvTrack, payType or privilege, so their
		 * getters return null or 0 unless something outside these setters fills them.
		 */
		private String fileName, singerName, hash, extName, mvHash, hash320, sqHash, lyricUrl, albumName;

		private int fileSize, bitrate, m4aFileSize, fileSize320, sqFileSize, ownerCount, mvType, mvTrack,
				payType, privilege;

		private long duration;

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getSingerName() {
			return singerName;
		}

		public void setSingerName(String singerName) {
			this.singerName = singerName;
		}

		public String getHash() {
			return hash;
		}

		public void setHash(String hash) {
			this.hash = hash;
		}

		public String getExtName() {
			return extName;
		}

		public void setExtName(String extName) {
			this.extName = extName;
		}

		public String getMvHash() {
			return mvHash;
		}

		public void setMvHash(String mvHash) {
			this.mvHash = mvHash;
		}

		public String getHash320() {
			return hash320;
		}

		public void setHash320(String hash320) {
			this.hash320 = hash320;
		}

		public String getSqHash() {
			return sqHash;
		}

		public void setSqHash(String sqHash) {
			this.sqHash = sqHash;
		}

		public String getLyricUrl() {
			return lyricUrl;
		}

		public void setLyricUrl(String lyricUrl) {
			this.lyricUrl = lyricUrl;
		}

		public int getFileSize() {
			return fileSize;
		}

		public void setFileSize(int fileSize) {
			this.fileSize = fileSize;
		}

		public int getBitrate() {
			return bitrate;
		}

		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}

		public int getM4aFileSize() {
			return m4aFileSize;
		}

		public void setM4aFileSize(int m4aFileSize) {
			this.m4aFileSize = m4aFileSize;
		}

		public int getFileSize320() {
			return fileSize320;
		}

		public void setFileSize320(int fileSize320) {
			this.fileSize320 = fileSize320;
		}

		public int getSqFileSize() {
			return sqFileSize;
		}

		public void setSqFileSize(int sqFileSize) {
			this.sqFileSize = sqFileSize;
		}

		public int getOwnerCount() {
			return ownerCount;
		}

		public void setOwnerCount(int ownerCount) {
			this.ownerCount = ownerCount;
		}

		public long getDuration() {
			return duration;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}

		public String getAlbumName() {
			return albumName;
		}

		public int getMvType() {
			return mvType;
		}

		public int getMvTrack() {
			return mvTrack;
		}

		public int getPayType() {
			return payType;
		}

		public int getPrivilege() {
			return privilege;
		}
	}
}
