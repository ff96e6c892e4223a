package com.zaltatro.android.netmusic.search.cache;

import com.zaltatro.android.app.KugouApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the last answer of the search command (the hot keywords) in the app's cache folder.
 */
public class SearchCache {

	public static File getFile() {
		return new File(KugouApplication.getContext().getCacheDir(), "search_cmd.json");
	}

	public static void save(byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(getFile());
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
