/*
 * Gives radio tests a shared setup and helpers. Before each test it starts the local music service
 * and points CachePolicies at its base URL. It gives every media source a fixed length, deletes
 * the four channel cache files, and clears RadioListFragment's static channel state and the
 * playback queue, so a test does not inherit another test's data; after each test the service
 * stops. Tests then call openRadio(), which launches MainActivity and clicks the radio entry, and
 * read the shown fragment through current(), which idles the main looper before looking it up.
 */
package com.zaltatro.android.netmusic.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.delegate.MainActivity;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.music.MusicService;

/** Starts the music service stand-in and resets the radio's and the player's static state. */
public abstract class RadioTestBase {

	protected MusicService music;
	protected MainActivity activity;

	@Before
	public void startService() throws Exception {
		music = MusicService.start();
		CachePolicies.setBaseUrl(music.getBaseUrl());
		// MediaInfo(600000, 0) gives each source a 600000 ms duration and no preparation delay, so
		// the shadow player prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Deleting these files makes the channel code fetch from the freshly started service
		// rather than read a file written by an earlier test.
		for (String f : new String[] { Constants.CHANNEL_LIST_FILE, Constants.CHANNEL_SONGS_FILE,
				Constants.RECOMMEND_CHANNEL_FILE, Constants.CHANNEL_AUDIENCE_FILE }) {
			new File(f).delete();
		}
		// These statics can keep values from an earlier test in the same JVM, so each is reset;
		// the private ones go through set().
		RadioListFragment.allChannels.clear();
		RadioListFragment.playingChannel = null;
		set(RadioListFragment.class, "channelHistory", null);
		set(RadioListFragment.class, "recommendPending", true);
		set(RadioListFragment.class, "recInitialized", false);
		set(RadioListFragment.class, "pendingHistoryUpdate", false);
		PlaybackServiceUtil.removeAllTrack();
		PlaybackServiceUtil.setCurrentPlayChannel(null);
	}

	@After
	public void stopService() {
		music.stop();
	}

	/**
	 * Writes a static field by reflection, which also reaches private fields; null is passed as
	 * the target because the field is static.
	 */
	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each pass advances the main looper clock by 20 ms so delayed posts come due, then sleeps
		// 10 ms so background threads can progress. For example, a post delayed by 100 ms runs
		// after about five passes. The assert fails the test once 10 s of wall time have passed.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	/** Launches the app and opens the launcher's radio entry. */
	protected RadioListFragment openRadio() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup entries = (ViewGroup) activity.findViewById(R.id.home_entries);
		// Every button whose text equals the radio label is clicked; if none matches, the waitFor
		// below times out.
		for (int i = 0; i < entries.getChildCount(); i++) {
			Button b = (Button) entries.getChildAt(i);
			if (b.getText().toString().equals(activity.getString(R.string.home_entry_radio))) {
				b.performClick();
			}
		}
		waitFor(() -> current() instanceof RadioListFragment);
		return (RadioListFragment) current();
	}

	protected Fragment current() {
		// Idling first lets pending fragment transactions commit before the container is queried.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	protected View find(int id) {
		return current().getView().findViewById(id);
	}

	protected static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** Taps row position of list as the user does. */
	protected static void tapRow(ListView list, int position) {
		// Header rows sit ahead of the data rows, so the data position is shifted: with one
		// header, position 0 becomes 1. A fresh row view is built with a null convertView and
		// passed to the click.
		int p = position + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
	}
}
