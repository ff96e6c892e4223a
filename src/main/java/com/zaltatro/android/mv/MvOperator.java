/*
 * Both public entry points check the position against the list and pass the MV's hash to play.
 * play fetches the stream address on the fragment's work looper, then posts the outcome back to
 * the calling thread to launch a video viewer. The entry points must run on a thread with a
 * looper, normally the main thread.
 */
package com.zaltatro.android.mv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.zaltatro.android.R;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.MV;
import com.zaltatro.common.network.HttpRequestClient;

import java.util.List;

import org.json.JSONObject;

/**
 * Plays MVs: asks the music service for the stream address of the MV's hash and hands it to the
 * system's video player.
 */
public class MvOperator {

	private final DelegateFragment fragment;

	public MvOperator(DelegateFragment fragment) {
		this.fragment = fragment;
	}

	/** Plays the MV at position of the list. */
	public void playMvList(List<MV> mvList, String source, int position) {
		if (position >= 0 && position < mvList.size()) {
			play(mvList.get(position).getMvHash());
		}
	}

	/** Plays the MV of the song at position of the list. */
	public void playSongMv(List<? extends KGSong> songs, String source, int position) {
		if (position < 0 || position >= songs.size()) {
			return;
		}
		String mvHash = songs.get(position).getMvHash();
		// A song without an MV hash, null or empty, gets a toast instead of a request.
		if (mvHash == null || mvHash.length() == 0) {
			fragment.showToast(R.string.mv_none);
		} else {
			play(mvHash);
		}
	}

	private void play(final String mvHash) {
		// Bound to the calling thread's looper, this handler carries the result back; new
		// Handler() throws on a thread without a looper.
		final Handler ui = new Handler();
		new Handler(fragment.getWorkLooper()).post(new Runnable() {
			public void run() {
				String url = null;
				try {
					JSONObject answer = new JSONObject(new String(HttpRequestClient.getInstance()
							.get(CachePolicies.getUrl(CachePolicies.MV_URL) + "?hash=" + mvHash), "UTF-8"));
					// Only status 1 counts as success. Any other status, a missing key, a network
					// error or a malformed body leaves url null, which later shows the failure
					// toast.
					if (answer.getInt("status") == 1) {
						url = answer.getJSONObject("data").getString("url");
					}
				} catch (Exception e) {
					url = null;
				}
				final String address = url;
				ui.post(new Runnable() {
					public void run() {
						// The fragment may have closed while the request ran; then nothing is
						// shown.
						if (!fragment.isAlive()) {
							return;
						}
						if (address == null) {
							fragment.showToast(R.string.mv_failed);
							return;
						}
						Intent view = new Intent(Intent.ACTION_VIEW);
						view.setDataAndType(Uri.parse(address), "video/*");
						try {
							fragment.startActivity(view);
						} catch (ActivityNotFoundException e) {
							fragment.showToast(R.string.mv_failed);
						}
					}
				});
			}
		});
	}
}
