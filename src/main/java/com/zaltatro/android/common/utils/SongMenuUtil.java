package com.zaltatro.android.common.utils;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.zaltatro.android.R;
import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.KGMusic;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.common.constant.Constants;

import java.io.File;

/**
 * The ringtone items of a song's menu.
 */
public class SongMenuUtil {

	/** Makes the song's downloaded file the phone's ringtone; a song not downloaded is refused. */
	public static void checkRingtone(Context context, KGSong song, long playlistId) {
		File file = new File(Constants.SONG_DOWNLOAD_DIR, song.getDisplayName() + "." + song.getExtName());
		if (!file.isFile()) {
			KugouApplication.showMsg(context.getString(R.string.ringtone_need_download));
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, Uri.fromFile(file));
		KugouApplication.showMsg(context.getString(R.string.ringtone_done));
	}

	/** Shares the song as a ringtone through the system's share sheet. */
	public static void shareRingtone(KGMusic music, DelegateFragment fragment) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, fragment.getString(R.string.ringtone_share_text, music.getDisplayName()));
		fragment.startActivity(Intent.createChooser(send, fragment.getString(R.string.menu_share_ringtone)));
	}
}
