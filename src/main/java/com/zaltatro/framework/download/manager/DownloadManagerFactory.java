package com.zaltatro.framework.download.manager;

import android.content.Context;

public class DownloadManagerFactory {

	private static final LocalDownloadManager sLocal = new LocalDownloadManager();

	/** The app's one download manager: the LocalDownloadManager of the song downloads. */
	public static LocalDownloadManager getInstance(Context context) {
		return sLocal;
	}
}
