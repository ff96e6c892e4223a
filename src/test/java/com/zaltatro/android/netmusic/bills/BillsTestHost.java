package com.zaltatro.android.netmusic.bills;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;

import com.zaltatro.android.R;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.delegate.MainActivity;
import com.zaltatro.framework.player.PlayMode;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.music.MusicService;

/**
 * The launcher host with the music service stand-in, for the singer and album page tests.
 */
class BillsTestHost {

	MusicService service;
	final MainActivity activity;

	BillsTestHost() throws Exception {
		service = MusicService.start();
		CachePolicies.setBaseUrl(service.getBaseUrl());
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		PlaybackServiceUtil.removeAllTrack();
		PlaybackServiceUtil.setPlayMode(PlayMode.SEQUENCE);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@SuppressWarnings("unchecked")
	<T extends Fragment> T open(Class<T> page, Bundle args) throws Exception {
		activity.startFragment(page, args);
		idle();
		return (T) current();
	}

	Fragment current() {
		return activity.getFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		activity.getFragmentManager().executePendingTransactions();
	}

	/** Runs the main looper (the work looper runs on its own) until done holds, for up to 30 s. */
	void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1500; i++) {
			idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Starts the music service again (on a new port) after it was stopped. */
	void restartService() throws Exception {
		service = MusicService.start();
		CachePolicies.setBaseUrl(service.getBaseUrl());
	}

	void stop() {
		service.stop();
	}
}
