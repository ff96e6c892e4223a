package com.zaltatro.framework.download.manager;

import com.zaltatro.framework.download.data.model.DownloadTaskInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The downloads into local files, by the file's path, as the downloader records them.
 */
public class LocalDownloadManager implements DownloadManager {

	private final Map<String, DownloadTaskInfo> tasks = new ConcurrentHashMap<String, DownloadTaskInfo>();

	/** Records a new, queued download into filePath; the downloader moves the returned task on. */
	public DownloadTaskInfo addTask(String filePath) {
		DownloadTaskInfo task = new DownloadTaskInfo();
		tasks.put(filePath, task);
		return task;
	}

	/** Forgets task, the download into filePath (it failed), unless a newer one took its place. */
	public void removeTask(String filePath, DownloadTaskInfo task) {
		tasks.remove(filePath, task);
	}

	/** The last download into filePath, or null without one. */
	public DownloadTaskInfo getTaskInfo(String filePath) {
		return tasks.get(filePath);
	}
}
