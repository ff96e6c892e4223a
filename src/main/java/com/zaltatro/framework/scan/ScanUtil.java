/*
 * Sets each hashed song's local flag from one library lookup per song.
 */
package com.zaltatro.framework.scan;

import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.common.entity.SongQuality;
import com.zaltatro.framework.database.LocalMusicDao;

import java.util.ArrayList;

/**
 * Marks online songs that the local library already holds.
 */
public class ScanUtil {

	public static void setupLocalMarkByNetSong(ArrayList<KGSong> songs) {
		for (KGSong song : songs) {
			if (song.getHashValue() != null) {
				// -1 means the library holds no normal-quality file; a song with a null hash keeps
				// its old flag.
				song.setLocal(LocalMusicDao.getLocalFileId(song, SongQuality.NORMAL) != -1);
			}
		}
	}
}
