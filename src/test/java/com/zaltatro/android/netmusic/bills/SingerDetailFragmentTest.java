/*
 * Tests the singer detail page against the MusicService that BillsTestHost starts for each test.
 * openSinger opens the first catalogue singer, who has seven songs, one album and six MVs, and
 * waits until the song list has loaded. Tests then switch tabs, tap rows, run popup menu actions
 * through the song adapter, and check layout geometry, the playback queue, downloads, ringtone
 * settings, started intents, dialogs and toasts. Many results arrive from background loads, so
 * tests poll with host.waitFor rather than asserting at once. A new host per test starts with an
 * empty queue in SEQUENCE play mode.
 */
package com.zaltatro.android.netmusic.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.MusicDownloadAdapter;
import com.zaltatro.android.netmusic.bills.adapter.SingerSongAdapter;
import com.zaltatro.android.netmusic.bills.classfication.AlbumDetailFragment;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.widget.TabPageIndicator;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.download.manager.DownloadManagerFactory;
import com.zaltatro.framework.netmusic.bills.entity.SingerInfo;
import com.zaltatro.framework.player.PlayMode;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SingerDetailFragmentTest {

	/**
	 * Rebuilt before each test; tearDown stops its service.
	 */
	private BillsTestHost host;

	@Before
	public void setUp() throws Exception {
		host = new BillsTestHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Aria Vale, the catalogue's first singer: seven songs, one album, six MVs. */
	private SingerDetailFragment openSinger() throws Exception {
		SingerInfo info = new SingerInfo();
		info.singerId = 1;
		info.singerName = "Aria Vale";
		Bundle args = new Bundle();
		// The page reads the singer from this parcelable, where anUnknownSingerShowsTheEmptyState
		// uses a singer_search name instead.
		args.putParcelable("singer_info", info);
		final SingerDetailFragment page = host.open(SingerDetailFragment.class, args);
		// The adapter is wrapped in a HeaderViewListAdapter whose count includes the header rows,
		// so seven songs give a count above 7.
		host.waitFor(() -> songs(page).getAdapter() != null && songs(page).getAdapter().getCount() > 7);
		return page;
	}

	private static ListView songs(SingerDetailFragment page) {
		return page.getListDelegate().getListView();
	}

	/**
	 * Each tab is a TextView child of the indicator whose label ends with the count in brackets,
	 * for example "(7)" for the songs tab.
	 */
	private static String tab(SingerDetailFragment page, int i) {
		TabPageIndicator tabs = (TabPageIndicator) page.findViewById(R.id.tab_indicator);
		return ((TextView) tabs.getChildAt(i)).getText().toString();
	}

	/**
	 * Clicks tab i, then waits until that tab's list, found by listId, is visible and has at least
	 * rows entries, headers included.
	 */
	private void selectTab(final SingerDetailFragment page, int i, final int listId, final int rows) throws Exception {
		TabPageIndicator tabs = (TabPageIndicator) page.findViewById(R.id.tab_indicator);
		tabs.getChildAt(i).performClick();
		host.waitFor(() -> ((ListView) page.findViewById(listId)).getVisibility() == View.VISIBLE
				&& ((ListView) page.findViewById(listId)).getAdapter().getCount() >= rows);
	}

	/** The float bar is gone on this tab: the scroll layout ends at the tabs and the first row shows right under them. */
	private static void assertFirstRowRightUnderTheTabs(SingerDetailFragment page, ListView list) {
		// Child 0 of the list is its header; the first real row is child 1 and must start exactly
		// at the bottom of the tabs, as tall as the scroll layout.
		int tabsBottom = page.findViewById(R.id.tab_indicator).getBottom();
		assertEquals(tabsBottom, page.findViewById(R.id.singer_scroll_layout).getHeight());
		assertEquals(tabsBottom, list.getChildAt(1).getTop());
	}

	private static void clickMenu(SingerDetailFragment page, int row, int itemId) {
		((SingerSongAdapter) ((HeaderViewListAdapter) songs(page).getAdapter()).getWrappedAdapter()).showMenu(row);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		menu.getMenu().performIdentifierAction(itemId, 0);
	}

	@Test
	public void showsTheSingerWithItsTabCounts() throws Exception {
		SingerDetailFragment page = openSinger();
		// The MV count arrives after the songs, so the test waits for "(6)" before checking the
		// other two tabs.
		host.waitFor(() -> tab(page, 2).endsWith("(6)"));
		assertTrue(tab(page, 0).endsWith("(7)"));
		assertTrue(tab(page, 1).endsWith("(1)"));
		assertEquals(View.VISIBLE, songs(page).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.common_title_bar_btn_menu).getVisibility());
		// The list's header row is exactly as tall as the scroll layout above it, so the first
		// song starts just below the overlaid header.
		assertEquals(page.findViewById(R.id.singer_scroll_layout).getHeight(), songs(page).getChildAt(0).getHeight());
		TextView label = (TextView) ((TabPageIndicator) page.findViewById(R.id.tab_indicator)).getChildAt(0);
		// The tab label's height minus its padding must fit at least one line of text, so the
		// count is not clipped.
		assertTrue(label.getHeight() - label.getTotalPaddingTop() - label.getTotalPaddingBottom() >= label.getLineHeight());
		assertEquals("7", ((TextView) page.findViewById(R.id.song_count_text)).getText().toString());
		// The static getSingerName reports the name of the singer whose page is open.
		assertEquals("Aria Vale", SingerDetailFragment.getSingerName());
		final ImageView image = (ImageView) page.findViewById(R.id.singer_image);
		// The singer image loads in the background; the wait ends once a bitmap has been set.
		host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void theTitleShowsOnceTheListScrollsPastTheHeader() throws Exception {
		SingerDetailFragment page = openSinger();
		View title = page.findViewById(R.id.common_title_bar_text);
		// The title stays hidden while the header is in view and shows after the list scrolls to
		// row 5. The scroll layout scrolls up with it.
		assertEquals(View.INVISIBLE, title.getVisibility());
		songs(page).setSelection(5);
		host.idle();
		assertEquals(View.VISIBLE, title.getVisibility());
		assertTrue(page.findViewById(R.id.singer_scroll_layout).getScrollY() > 0);
	}

	@Test
	public void aTappedSongPlaysWithTheListAndPausesOnTheSecondTap() throws Exception {
		SingerDetailFragment page = openSinger();
		ListView list = songs(page);
		// Position 1 plus the headers is the second song. Idling the looper for a second lets
		// delayed playback work run before the checks. Three taps play, pause, then resume.
		list.performItemClick(list.getChildAt(1), 1 + list.getHeaderViewsCount(), 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(7, PlaybackServiceUtil.getQueue().length);
		assertEquals(1, PlaybackServiceUtil.getPlayPos());
		assertTrue(PlaybackServiceUtil.isPlaying());
		list.performItemClick(list.getChildAt(1), 1 + list.getHeaderViewsCount(), 0);
		assertTrue(!PlaybackServiceUtil.isPlaying());
		list.performItemClick(list.getChildAt(1), 1 + list.getHeaderViewsCount(), 0);
		assertTrue(PlaybackServiceUtil.isPlaying());
	}

	@Test
	public void offlineOnlyADownloadedSongPlays() throws Exception {
		SingerDetailFragment page = openSinger();
		// Downloads the first song and waits until both its file exists and a toast has been
		// shown.
		clickMenu(page, 0, R.id.menu_download);
		final File file = new File(Constants.SONG_DOWNLOAD_DIR, "Aria Vale - Night Train.wav");
		host.waitFor(() -> file.isFile() && ShadowToast.getTextOfLatestToast() != null);
		AppSettings.setOnlineMode(false);
		ListView list = songs(page);
		// Offline, the third song has not been downloaded: it shows an alert and nothing is
		// queued.
		list.performItemClick(list.getChildAt(2), 1 + list.getHeaderViewsCount(), 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, PlaybackServiceUtil.getQueue().length);
		// Position equal to the header count is the first, downloaded song, which plays offline at
		// queue index 0.
		list.performItemClick(list.getChildAt(1), list.getHeaderViewsCount(), 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, PlaybackServiceUtil.getPlayPos());
	}

	@Test
	public void playAllPlaysTheListRoundAndRound() throws Exception {
		SingerDetailFragment page = openSinger();
		// Play all queues all seven songs and switches the play mode to REPEAT_ALL, replacing the
		// SEQUENCE mode the host set.
		page.findViewById(R.id.float_common_bar_play_all).performClick();
		assertEquals(7, PlaybackServiceUtil.getQueue().length);
		assertEquals(PlayMode.REPEAT_ALL, PlaybackServiceUtil.getPlayMode());
	}

	@Test
	public void theSongMenuSharesDownloadsQueuesAndPlaysTheMv() throws Exception {
		SingerDetailFragment page = openSinger();
		// The share chooser wraps a send intent whose text must contain the expected string for
		// the first song.
		clickMenu(page, 0, R.id.menu_share);
		Intent share = shadowOf(host.activity).getNextStartedActivity();
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.contains("b0643642011307698d8d4b014873afde"));

		// Setting a ringtone before the song is downloaded only shows a toast asking to download
		// it first.
		clickMenu(page, 0, R.id.menu_ringtone);
		host.idle();
		assertEquals(page.getString(R.string.ringtone_need_download), ShadowToast.getTextOfLatestToast());
		clickMenu(page, 0, R.id.menu_download);
		final File file = new File(Constants.SONG_DOWNLOAD_DIR, "Aria Vale - Night Train.wav");
		// A MusicDownloadAdapter with no extra listener is filled again on each poll from the
		// local music database. The wait ends when it lists exactly one song whose button reads as
		// downloaded.
		final MusicDownloadAdapter rows = new MusicDownloadAdapter(host.activity, null);
		host.waitFor(() -> {
			rows.setMusicList(LocalMusicDao.getAudioFromKGSongsSortedByTime());
			return rows.getCount() == 1 && ((Button) rows.getView(0, null, null).findViewById(R.id.local_download_btn))
					.getText().toString().equals(page.getString(R.string.music_downloaded));
		});
		// The download manager reports 100 progress for the finished file's path.
		assertEquals(100, DownloadManagerFactory.getInstance(host.activity).getTaskInfo(file.getPath()).getProgress());
		clickMenu(page, 0, R.id.menu_ringtone);
		// Once downloaded, the ringtone action sets the file's URI as the default ringtone.
		assertEquals(Uri.fromFile(file), RingtoneManager.getActualDefaultRingtoneUri(host.activity,
				RingtoneManager.TYPE_RINGTONE));
		clickMenu(page, 0, R.id.menu_share_ringtone);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.activity).getNextStartedActivity().getAction());

		// Add to queue is awaited, and the queue grows to one. Play next then grows it to two
		// synchronously and changes the current song.
		clickMenu(page, 2, R.id.menu_add_queue);
		host.waitFor(() -> PlaybackServiceUtil.getQueue().length == 1);
		assertEquals(page.getString(R.string.add_queue_done), ShadowToast.getTextOfLatestToast());
		clickMenu(page, 3, R.id.menu_play_next);
		assertEquals(2, PlaybackServiceUtil.getQueue().length);
		assertEquals("Aria Vale - Night Call", PlaybackServiceUtil.getCurKGSong().getDisplayName());

		clickMenu(page, 0, R.id.menu_mv);
		// The MV activity is started later, so the test first peeks without consuming, then reads
		// its type.
		host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null);
		assertEquals("video/*", shadowOf(host.activity).getNextStartedActivity().getType());
	}

	@Test
	public void editModeQueuesTheSelectedSongs() throws Exception {
		SingerDetailFragment page = openSinger();
		View bars = page.findViewById(R.id.singer_scroll_layout);
		// The scroll layout height is saved so the test can check that showing the edit bar does
		// not change it.
		int height = bars.getHeight();
		page.findViewById(R.id.float_common_bar_edit).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.edit_mode_bar).getVisibility());
		host.idle();
		assertEquals(height, bars.getHeight());
		ListView list = songs(page);
		// In edit mode, taps select rows instead of playing them, so the queue stays empty until
		// add to queue queues the two selected songs and leaves edit mode.
		list.performItemClick(null, 1 + list.getHeaderViewsCount(), 0);
		list.performItemClick(null, 3 + list.getHeaderViewsCount(), 0);
		assertEquals(0, PlaybackServiceUtil.getQueue().length);
		page.findViewById(R.id.edit_mode_add_queue).performClick();
		assertEquals(2, PlaybackServiceUtil.getQueue().length);
		assertEquals(View.GONE, page.findViewById(R.id.edit_mode_bar).getVisibility());
	}

	@Test
	public void theAlbumsTabOpensAnAlbum() throws Exception {
		SingerDetailFragment page = openSinger();
		// Item 1 is the first song, after the one header; it is kept to check that the list shows
		// from the start after going back.
		String first = ((KGSong) songs(page).getAdapter().getItem(1)).getDisplayName();
		selectTab(page, 1, R.id.singer_album_list, 2);
		ListView albums = (ListView) page.findViewById(R.id.singer_album_list);
		assertFirstRowRightUnderTheTabs(page, albums);
		// The album row is built with getView and clicked directly, so its own click listener
		// opens the album rather than the list's item listener.
		View row = albums.getAdapter().getView(albums.getHeaderViewsCount(), null, albums);
		row.performClick();
		host.idle();
		AlbumDetailFragment album = (AlbumDetailFragment) host.current();
		assertEquals(1, album.getArguments().getInt("albumid"));
		assertEquals("Blue Hours", album.getArguments().getString("mTitle"));
		// back on the singer page, its songs show again from the first
		host.activity.onBackPressed();
		host.waitFor(() -> host.current() == page && songs(page).getAdapter() != null
				&& songs(page).getAdapter().getCount() > 7);
		assertEquals(first, ((KGSong) songs(page).getAdapter().getItem(1)).getDisplayName());
	}

	@Test
	public void theMvTabPlaysTheTappedMv() throws Exception {
		SingerDetailFragment page = openSinger();
		// The MV tab needs all six MVs loaded before the first row is checked against the tabs.
		selectTab(page, 2, R.id.singer_mv_list, 6);
		ListView mvs = (ListView) page.findViewById(R.id.singer_mv_list);
		assertFirstRowRightUnderTheTabs(page, mvs);
		// Taps the second MV; the started activity's data URL must point at that MV's file on the
		// service.
		mvs.performItemClick(null, 1 + mvs.getHeaderViewsCount(), 0);
		host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null);
		assertTrue(shadowOf(host.activity).getNextStartedActivity().getDataString().contains("mv/file?hash=2e1f422d"));
	}

	@Test
	public void theDescriptionButtonShowsTheBiography() throws Exception {
		SingerDetailFragment page = openSinger();
		// The test waits for the MV count to load before opening the description dialog.
		host.waitFor(() -> tab(page, 2).endsWith("(6)"));
		page.findViewById(R.id.singer_description_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals("Aria Vale", ((TextView) dialog.findViewById(R.id.description_title)).getText().toString());
		// The dialog title is the singer name, and the biography text mentions the song count, "7
		// songs".
		assertTrue(((TextView) dialog.findViewById(R.id.description_text)).getText().toString().contains("7 songs"));
	}

	@Test
	public void theRadioButtonPlaysTheSingersChannel() throws Exception {
		SingerDetailFragment page = openSinger();
		ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the radio button only shows the no_network toast. The saved
		// network info is put back afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		page.findViewById(R.id.singer_radio_btn).performClick();
		host.idle();
		assertEquals(page.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);
		page.findViewById(R.id.singer_radio_btn).performClick();
		// With a network, the radio plays the singer's channel: seven queued songs, channel FM id
		// 1, each by this singer.
		host.waitFor(() -> PlaybackServiceUtil.isPlayChannelMusic());
		assertEquals(7, PlaybackServiceUtil.getQueue().length);
		assertEquals(1, PlaybackServiceUtil.getCurrentPlayChannel().getFmId());
		for (KGSong song : PlaybackServiceUtil.getQueue()) {
			assertTrue(song.getDisplayName().startsWith("Aria Vale - "));
		}
	}

	@Test
	public void anUnknownSingerShowsTheEmptyState() throws Exception {
		Bundle args = new Bundle();
		// A name the service does not know shows the empty text and hides the whole scroll layout.
		args.putString("singer_search", "Nobody Here");
		final SingerDetailFragment page = host.open(SingerDetailFragment.class, args);
		host.waitFor(() -> page.findViewById(R.id.singer_search_empty_text).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, page.findViewById(R.id.singer_scroll_layout).getVisibility());
	}

	@Test
	public void aFailedPageShowsRetryAndRetryReloads() throws Exception {
		// The service is stopped before the page opens, so its first load fails and the retry
		// layout shows. restartService sets a fresh base URL, and the retry button must then load
		// the songs.
		host.service.stop();
		SingerInfo info = new SingerInfo();
		info.singerId = 1;
		info.singerName = "Aria Vale";
		Bundle args = new Bundle();
		args.putParcelable("singer_info", info);
		final SingerDetailFragment page = host.open(SingerDetailFragment.class, args);
		host.waitFor(() -> page.findViewById(R.id.common_retry_layout).getVisibility() == View.VISIBLE);
		host.restartService();
		page.findViewById(R.id.common_retry_btn).performClick();
		host.waitFor(() -> songs(page).getVisibility() == View.VISIBLE && songs(page).getAdapter().getCount() > 7);
	}
}
