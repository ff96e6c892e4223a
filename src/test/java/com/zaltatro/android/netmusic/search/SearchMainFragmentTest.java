package com.zaltatro.android.netmusic.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.delegate.MainActivity;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.music.MusicService;

@RunWith(RobolectricTestRunner.class)
public class SearchMainFragmentTest {

	private MusicService service;

	private MainActivity activity;

	private SearchMainFragment fragment;

	@Before
	public void setUp() throws Exception {
		service = MusicService.start();
		CachePolicies.setBaseUrl(service.getBaseUrl());
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup entries = (ViewGroup) activity.findViewById(R.id.home_entries);
		for (int i = 0; i < entries.getChildCount(); i++) {
			Button entry = (Button) entries.getChildAt(i);
			if (entry.getText().toString().equals(activity.getString(R.string.home_search))) {
				entry.performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		fragment = (SearchMainFragment) activity.getFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@Test
	public void emptyKeywordIsRefusedAndAKeywordFillsAllThreeTabs() throws Exception {
		search("   ");
		assertEquals(activity.getString(R.string.search_keyword_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(R.id.search_result_container).getVisibility());

		search("night");
		waitFor(list(R.id.songsearch_listview_main), 21);
		waitFor(list(R.id.listview_mv), 20);
		waitFor(list(R.id.lyricsearch_listview_main), 20);
		assertEquals(View.VISIBLE, view(R.id.search_result_container).getVisibility());
	}

	@Test
	public void songTabCorrectsPlaysAndPauses() throws Exception {
		search("nigth");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return view(R.id.songsearch_noresultview_main).getVisibility() == View.VISIBLE;
			}
		});
		TextView correction = (TextView) view(R.id.songsearch_correction);
		assertTrue(correction.getText().toString().contains("night"));
		correction.performClick();
		ListView songs = list(R.id.songsearch_listview_main);
		waitFor(songs, 21);
		KGSong title = (KGSong) songs.getAdapter().getItem(0);
		assertEquals("网络歌曲", title.getDisplayName());

		click(songs, 3);
		KGSong third = (KGSong) songs.getAdapter().getItem(3);
		assertTrue(PlaybackServiceUtil.comparePlaySongAndInputSong(third));
		assertTrue(PlaybackServiceUtil.isPlaying());
		assertEquals(20, PlaybackServiceUtil.getQueue().length);
		assertEquals(third.getHashValue(), PlaybackServiceUtil.getQueue()[2].getHashValue());
		click(songs, 3);
		assertFalse(PlaybackServiceUtil.isPlaying());
	}

	/** Types the keyword and presses the search button. */
	private void search(String keyword) {
		((EditText) view(R.id.search_input)).setText(keyword);
		view(R.id.search_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return fragment.getView().findViewById(id);
	}

	private ListView list(int id) {
		return (ListView) view(id);
	}

	private void click(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI until the list holds count rows. */
	private void waitFor(final ListView list, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	private void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
