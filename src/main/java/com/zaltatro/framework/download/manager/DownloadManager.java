package com.zaltatro.framework.download.manager;

/**
 * A keeper of downloads, as DownloadManagerFactory hands it out.
 */
public interface DownloadManager {
}
