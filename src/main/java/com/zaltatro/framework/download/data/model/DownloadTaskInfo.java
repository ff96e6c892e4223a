package com.zaltatro.framework.download.data.model;

import com.zaltatro.common.network.HttpRequestClient;

/**
 * A download's state: status 1 queued, 2 downloading (progress in percent, speed in K/s), 3 done.
 * The download's reads move it from queued to downloading.
 */
public class DownloadTaskInfo implements HttpRequestClient.ReadListener {

	private volatile int status = 1;
	private volatile int progress;
	private volatile long speed;
	private long startTime;

	public int getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}

	public long getSpeed() {
		return speed;
	}

	public void onRead(long read, long length) {
		if (status == 1) {
			startTime = System.currentTimeMillis();
		}
		speed = read * 1000 / 1024 / Math.max(1, System.currentTimeMillis() - startTime);
		progress = length > 0 ? (int) (read * 100 / length) : 0;
		status = 2;
	}

	public void setDone() {
		status = 3;
	}
}
