/*
 * Drives the app's search page end to end against the local music service. setUp records every
 * source the shadow player is given in played, launches MainActivity, clicks the home entry
 * labelled for search and keeps the SearchMainFragment it shows. Tests type a keyword through
 * search(), then poll with waitUntil or waitFor: these sleep and idle the main looper, so results
 * fetched on the work thread reach the song, MV and lyric lists. Row clicks, popup-menu picks and
 * started activities are read back through the shadows. Stopping and restarting the service
 * produces failures, errors and retries.
 */
package com.zaltatro.android.netmusic.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.delegate.MainActivity;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.MV;
import com.zaltatro.android.common.entity.Song4LyricSearch;
import com.zaltatro.android.netmusic.search.cache.SearchCache;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.music.MusicService;

@RunWith(RobolectricTestRunner.class)
public class SearchMainFragmentTest {

	private MusicService service;

	private MainActivity activity;

	private SearchMainFragment fragment;

	/** The last source the player was given. */
	private static DataSource played;

	@Before
	public void setUp() throws Exception {
		service = MusicService.start();
		CachePolicies.setBaseUrl(service.getBaseUrl());
		// The provider is called with each data source the player is given, so tests can compare
		// the URL or file path that was played.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				played = source;
				return new ShadowMediaPlayer.MediaInfo(600000, 0);
			}
		});
		// Emptying the queue here and in tearDown keeps tracks from another test out of the
		// queue-length asserts.
		PlaybackServiceUtil.removeAllTrack();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup entries = (ViewGroup) activity.findViewById(R.id.home_entries);
		for (int i = 0; i < entries.getChildCount(); i++) {
			Button entry = (Button) entries.getChildAt(i);
			if (entry.getText().toString().equals(activity.getString(R.string.home_search))) {
				entry.performClick();
			}
		}
		// Idling commits the fragment transaction started by the click before the container is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		fragment = (SearchMainFragment) activity.getFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	@After
	public void tearDown() {
		PlaybackServiceUtil.removeAllTrack();
		service.stop();
	}

	@Test
	public void emptyKeywordIsRefusedAndAKeywordFillsAllThreeTabs() throws Exception {
		// A keyword of only spaces counts as empty.
		search("   ");
		assertEquals(activity.getString(R.string.search_keyword_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(R.id.search_result_container).getVisibility());

		search("night");
		// The song list holds 21 rows against 20 in the other tabs. songTabCorrectsPlaysAndPauses
		// shows that clicking row 3 puts that song at queue index 2, so one row sits ahead of the
		// 20 results.
		waitFor(list(R.id.songsearch_listview_main), 21);
		waitFor(list(R.id.listview_mv), 20);
		waitFor(list(R.id.lyricsearch_listview_main), 20);
		assertEquals(View.VISIBLE, view(R.id.search_result_container).getVisibility());
	}

	@Test
	public void leavingWhileTheSearchLoadsKeepsTheAppRunning() throws Exception {
		search("night");
		activity.onBackPressed();
		// the searches queued on the work thread run on with the page gone, and the thread lives on
		final Looper work = activity.getWorkLooper();
		final boolean[] ranOn = new boolean[1];
		new Handler(work).post(() -> ranOn[0] = true);
		waitUntil(() -> ranOn[0] || !work.getThread().isAlive());
		assertTrue(ranOn[0]);
		// and what they handed to the main thread runs on the page gone
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aLyricBatchEndingAfterANewerSearchFailedLeavesItsError() throws Exception {
		// Reflection reads the third entry of the fragment's delegates array, used here as a
		// LyricSearchDelegate, and its resultHandler.
		Field delegates = SearchMainFragment.class.getDeclaredField("delegates");
		Field results = LyricSearchDelegate.class.getDeclaredField("resultHandler");
		delegates.setAccessible(true);
		results.setAccessible(true);
		Handler batchDone = (Handler) results.get(((Object[]) delegates.get(fragment))[2]);
		// the main thread is held while the first search's lyric batch ends and a newer search fails
		fragment.search("night");
		long end = System.currentTimeMillis() + 30000;
		// The loop never idles the main looper, so the batch result posted to batchDone stays
		// queued; hasMessages(0) shows the batch has ended without letting it be handled.
		while (!batchDone.hasMessages(0)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// With the service stopped, the search that follows fails.
		service.stop();
		fragment.search("river");
		final boolean[] failed = new boolean[1];
		// Posts on one looper run in order, so once this runnable has run, the newer search's work
		// queued before it has finished.
		new Handler(activity.getWorkLooper()).post(() -> failed[0] = true);
		while (!failed[0]) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// waitUntil then idles the main looper, handling the queued batch result and the failure;
		// the lyric error view must become visible.
		service = MusicService.start();
		waitUntil(visible(R.id.lyricsearch_errorview_main));
	}

	@Test
	public void songTabCorrectsPlaysAndPauses() throws Exception {
		// The misspelled keyword yields no songs. The no-result view offers a correction
		// containing the right word, and clicking the correction runs that search.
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

		// Clicking the same row twice first plays the song and then pauses it. The queue holds the
		// page's 20 songs, and the played URL is built from the base URL and the song's hash.
		click(songs, 3);
		KGSong third = (KGSong) songs.getAdapter().getItem(3);
		assertTrue(PlaybackServiceUtil.comparePlaySongAndInputSong(third));
		assertTrue(PlaybackServiceUtil.isPlaying());
		assertEquals(20, PlaybackServiceUtil.getQueue().length);
		assertEquals(third, PlaybackServiceUtil.getQueue()[2]);
		assertEquals(DataSource.toDataSource(service.getBaseUrl() + "/song/file?hash=" + third.getHashValue()), played);
		click(songs, 3);
		assertFalse(PlaybackServiceUtil.isPlaying());
	}

	@Test
	public void mvTabPagesPlaysShowsEmptyAndRetriesAfterAFailure() throws Exception {
		search("night");
		ListView mvs = list(R.id.listview_mv);
		waitFor(mvs, 20);
		// each search fills the lyric tab too: its answer shows before the next search, which a late one would misread
		waitFor(list(R.id.lyricsearch_listview_main), 20);
		TextView count = (TextView) view(R.id.search_page_mv).findViewById(R.id.search_page_count);
		// The count label is formatted with 21 and 2, matching the 21 MVs present after one more
		// page, after which the more view is gone.
		assertEquals(activity.getString(R.string.search_page_count, 21, 2), count.getText().toString());
		view(R.id.mvsearch_moreview_main).performClick();
		waitFor(mvs, 21);
		assertEquals(View.GONE, view(R.id.mvsearch_moreview_main).getVisibility());

		// Row 20 is the MV brought in by the second page; clicking it starts a view intent for its
		// file URL.
		click(mvs, 20);
		MV mv = (MV) mvs.getAdapter().getItem(20);
		Intent play = waitForActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(service.getBaseUrl() + "/mv/file?hash=" + mv.getMvHash(), play.getDataString());

		// This keyword matches nothing in either the MV tab or the lyric tab.
		search("zzz");
		waitUntil(visible(R.id.mvsearch_noresultview_main));
		waitUntil(visible(R.id.lyricsearch_noresultview_main));
		TextView tip = (TextView) view(R.id.mvsearch_noresultview_main).findViewById(R.id.search_tip_text);
		assertEquals(activity.getString(R.string.search_mv_empty_tip), tip.getText().toString());

		service.stop();
		search("night");
		// With the service down, the MV tab shows its error view. The base URL is set again from
		// the new service before retry is clicked.
		waitUntil(visible(R.id.mvsearch_errorview_main));
		service = MusicService.start();
		CachePolicies.setBaseUrl(service.getBaseUrl());
		view(R.id.mvsearch_errorview_main).findViewById(R.id.search_retry).performClick();
		waitFor(mvs, 20);
	}

	@Test
	public void aFailedNextPageKeepsTheFirstPageAndOffersMoreAgain() throws Exception {
		search("night");
		ListView mvs = list(R.id.listview_mv);
		ListView lyrics = list(R.id.lyricsearch_listview_main);
		waitFor(mvs, 20);
		waitFor(lyrics, 20);
		service.stop();
		// more, its progress and the error view of each tab
		for (int[] tab : new int[][] { { R.id.mvsearch_moreview_main, R.id.mvsearch_processview_main, R.id.mvsearch_errorview_main },
				{ R.id.lyricsearch_moreview_main, R.id.lyricsearch_processview_main, R.id.lyricsearch_errorview_main } }) {
			// With the service stopped, each more click must end with its progress hidden and
			// loading finished, while more stays offered and the error view stays hidden, so the
			// first page is kept.
			view(tab[0]).performClick();
			// isLoading is read directly from the fragment, which shares this package.
			waitUntil(() -> view(tab[1]).getVisibility() == View.GONE && !fragment.isLoading);
			assertEquals(View.VISIBLE, view(tab[0]).getVisibility());
			assertEquals(View.GONE, view(tab[2]).getVisibility());
		}
		service = MusicService.start();
		CachePolicies.setBaseUrl(service.getBaseUrl());
		view(R.id.mvsearch_moreview_main).performClick();
		// The MV load must also have finished loading before the lyric tab's more view is clicked.
		waitUntil(() -> mvs.getAdapter().getCount() == 21 && !fragment.isLoading);
		view(R.id.lyricsearch_moreview_main).performClick();
		waitUntil(() -> lyrics.getAdapter().getCount() > 20);
	}

	@Test
	public void lyricTabShowsSnippetsPagesPlaysAndRemovesRows() throws Exception {
		search("river");
		ListView lyrics = list(R.id.lyricsearch_listview_main);
		waitFor(lyrics, 20);
		Song4LyricSearch first = (Song4LyricSearch) lyrics.getAdapter().getItem(0);
		assertTrue(first.getLyric().toString().contains("river"));
		view(R.id.lyricsearch_moreview_main).performClick();
		// The lyric tab's next page adds two rows, making 22.
		waitFor(lyrics, 22);

		click(lyrics, 1);
		// Advancing the clock 500 ms runs delayed work started by the click before playback is
		// checked; the queue then holds all 22 rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		KGSong second = (KGSong) lyrics.getAdapter().getItem(1);
		assertTrue(PlaybackServiceUtil.comparePlaySongAndInputSong(second));
		assertTrue(PlaybackServiceUtil.isPlaying());
		assertEquals(22, PlaybackServiceUtil.getQueue().length);
		click(lyrics, 1);
		assertFalse(PlaybackServiceUtil.isPlaying());

		// A long click on row 0 removes that row, so the count drops to 21 and the former row 1
		// moves up to 0.
		lyrics.getOnItemLongClickListener().onItemLongClick(lyrics, null, 0, 0);
		assertEquals(21, lyrics.getAdapter().getCount());
		assertEquals(second, lyrics.getAdapter().getItem(0));
		// a second keyword shows its own snippet for a song the first one matched too
		search("night");
		waitFor(lyrics, 20);
		// The exact snippet is compared, so a snippet left over from the previous keyword would
		// fail.
		assertEquals("night train again", ((Song4LyricSearch) lyrics.getAdapter().getItem(0)).getLyric().toString());
	}

	@Test
	public void lyricRowMenuAddsSharesDownloadsShowsLyricAndMv() throws Exception {
		search("river");
		ListView lyrics = list(R.id.lyricsearch_listview_main);
		waitFor(lyrics, 20);
		final KGSong song = (KGSong) lyrics.getAdapter().getItem(0);

		menu(lyrics, 0, R.id.songs_batch_download);
		assertEquals(1, PlaybackServiceUtil.getQueue().length);

		menu(lyrics, 0, R.id.songs_share);
		// The started activity carries the share intent in EXTRA_INTENT, and that intent's text
		// must end with the song's hash.
		Intent share = waitForActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("hash=" + song.getHashValue()));

		menu(lyrics, 0, R.id.songs_down);
		// The download runs asynchronously; it is done once LocalMusicDao returns a local file id
		// other than -1.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return LocalMusicDao.getLocalFileId(song, null) != -1;
			}
		});

		menu(lyrics, 0, R.id.songs_menu_lyrics);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("river"));

		menu(lyrics, 0, R.id.songs_mv);
		assertEquals(service.getBaseUrl() + "/mv/file?hash=" + song.getMvHash(), waitForActivity().getDataString());
	}

	@Test
	public void offlineOnlyADownloadedSongPlaysFromItsFile() throws Exception {
		search("night");
		ListView lyrics = list(R.id.lyricsearch_listview_main);
		waitFor(lyrics, 20);
		final KGSong song = (KGSong) lyrics.getAdapter().getItem(0);
		menu(lyrics, 0, R.id.songs_down);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return LocalMusicDao.getLocalFileId(song, null) != -1;
			}
		});
		AppSettings.setOnlineMode(false);

		click(lyrics, 1);
		assertEquals(activity.getString(R.string.offline_mode_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(PlaybackServiceUtil.isPlaying());

		click(lyrics, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(PlaybackServiceUtil.isPlaying());
		// The local path is SONG_DOWNLOAD_DIR followed by the display name, a dot and the
		// extension name.
		String file = Constants.SONG_DOWNLOAD_DIR + song.getDisplayName() + "." + song.getExtName();
		assertEquals(DataSource.toDataSource(file), played);
		// the songs tab too: an undownloaded song is refused, the downloaded one plays from its file
		PlaybackServiceUtil.removeAllTrack();
		played = null;
		ListView songs = list(R.id.songsearch_listview_main);
		waitFor(songs, 21);
		// Song-tab row 2 leaves the queue empty, while row 1 plays the same file, so row 1 here is
		// the song downloaded from lyric row 0.
		click(songs, 2);
		assertEquals(0, PlaybackServiceUtil.getQueue().length);
		click(songs, 1);
		assertEquals(DataSource.toDataSource(file), played);
	}

	@Test
	public void openingKeepsTheHotKeywordsInTheSearchCache() throws Exception {
		// Opening the page writes the search cache in the background, so the test waits for the
		// file before reading it as UTF-8.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return SearchCache.getFile().exists();
			}
		});
		String cached = new String(Files.readAllBytes(SearchCache.getFile().toPath()), "UTF-8");
		assertTrue(cached.contains("Aria Vale"));
	}

	/** Picks item of the row's menu. */
	private void menu(ListView list, int position, int item) {
		list.getAdapter().getView(position, null, list).findViewById(R.id.search_item_menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent waitForActivity() throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity takes the intent off the shadow's list, so each start is
				// returned only once.
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/**
	 * The view is looked up again on every call, so the condition follows the current layout.
	 */
	private Callable<Boolean> visible(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view(id).getVisibility() == View.VISIBLE;
			}
		};
	}

	/** Types the keyword and presses the search button. */
	private void search(String keyword) {
		((EditText) view(R.id.search_input)).setText(keyword);
		view(R.id.search_button).performClick();
		// Idling runs only the main-thread work queued by the click; network results arrive later
		// and need polling.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return fragment.getView().findViewById(id);
	}

	private ListView list(int id) {
		return (ListView) view(id);
	}

	/**
	 * Unlike the radio helper, the position is used as given, with no header offset.
	 */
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

	/**
	 * Gives up after 30 s of wall time. idle() runs only tasks already due and does not advance
	 * the looper clock, unlike the radio helper's idleFor.
	 */
	private void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
