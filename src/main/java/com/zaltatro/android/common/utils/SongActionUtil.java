package com.zaltatro.android.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.KGMusic;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.common.entity.SongQuality;
import com.zaltatro.common.network.HttpRequestClient;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

/**
 * The actions of a song's menu: add to the play queue, show its lyric, and the play quality setting.
 */
public class SongActionUtil {

	public static final String KEY_PLAY_QUALITY = "play_quality";

	/** Puts the song in the play queue (playlistId -1: the queue itself). */
	public static void addToPlaylist(Context context, KGSong song, long playlistId) {
		PlaybackServiceUtil.addToQueue(context, song);
		Toast.makeText(context, R.string.song_added, Toast.LENGTH_SHORT).show();
	}

	/** Fetches the song's lyric from the music service and shows it in a dialog. */
	public static void showLyric(final KGMusic music, final DelegateFragment fragment) {
		final Handler ui = new Handler();
		new Handler(fragment.getWorkLooper()).post(new Runnable() {
			public void run() {
				String text;
				try {
					byte[] lrc = HttpRequestClient.getInstance()
							.get(CachePolicies.getUrl(CachePolicies.LYRIC_FILE) + "?hash=" + music.getHash());
					text = new String(lrc, "UTF-8").replaceAll("\\[[^\\]]*\\]", "");
				} catch (Exception e) {
					text = null;
				}
				final String lyric = text;
				ui.post(new Runnable() {
					public void run() {
						if (!fragment.isAlive()) {
							return;
						}
						if (lyric == null) {
							fragment.showToast(R.string.lyric_failed);
						} else {
							new AlertDialog.Builder(fragment.getActivity()).setTitle(music.getDisplayName())
									.setMessage(lyric).setPositiveButton(android.R.string.ok, null).show();
						}
					}
				});
			}
		});
	}

	public static SongQuality getPlayQuality(Context context) {
		String quality = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAY_QUALITY, null);
		return quality != null ? SongQuality.valueOf(quality) : SongQuality.NORMAL;
	}
}
