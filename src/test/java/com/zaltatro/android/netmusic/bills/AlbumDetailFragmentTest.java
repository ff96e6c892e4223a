/*
 * Tests the album detail page against the MusicService that BillsTestHost starts for each test.
 * Most tests open the first catalogue album through openAlbum and wait until its seven songs are
 * loaded. They then click list rows, buttons and the header, and check the playback queue, the
 * position and play state, started intents, dialogs and toasts. setUp builds a new host before
 * every test, which clears the queue and sets SEQUENCE play mode, and tearDown stops the service,
 * so no test sees another's playback state.
 */
package com.zaltatro.android.netmusic.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.netmusic.bills.classfication.AlbumDetailFragment;
import com.zaltatro.framework.player.PlayMode;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumDetailFragmentTest {

	/**
	 * Rebuilt before every test; it holds the MainActivity that hosts the page and the running
	 * music service.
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

	/** Blue Hours, the first album of the catalogue: Aria Vale's seven songs. */
	private AlbumDetailFragment openAlbum(Bundle extra) throws Exception {
		Bundle args = new Bundle();
		args.putInt("albumid", 1);
		args.putInt("singerid", 1);
		args.putString("singer", "Aria Vale");
		args.putString("mTitle", "Blue Hours");
		args.putString("description", "Seven songs of the night.");
		args.putString("time", "2011-01-01");
		// The extra bundle is merged last, so a test can add flags such as isauto_play or replace
		// any of the keys above.
		args.putAll(extra);
		final AlbumDetailFragment page = host.open(AlbumDetailFragment.class, args);
		// Polls the main looper until the adapter exists and holds exactly seven songs;
		// BillsTestHost.waitFor gives up after 1500 tries of 20 ms, about 30 s.
		host.waitFor(() -> page.getSongAdapter() != null && page.getSongAdapter().getCount() == 7);
		return page;
	}

	private ListView list(AlbumDetailFragment page) {
		// The list has header views, so the tests add getHeaderViewsCount to a song index to get
		// its list position.
		return page.getListDelegate().getListView();
	}

	@Test
	public void listsTheAlbumAndATapPlaysAndPausesIt() throws Exception {
		AlbumDetailFragment page = openAlbum(new Bundle());
		assertEquals("Seven songs of the night.", ((TextView) page.findViewById(R.id.album_description)).getText().toString());
		assertEquals("Blue Hours", page.getTitleDelegate().getTitle());
		ListView list = list(page);
		// Position 2 plus the headers is the third song: the whole album is queued and playback
		// starts at index 2. A second tap on the same row pauses instead of restarting.
		list.performItemClick(null, 2 + list.getHeaderViewsCount(), 0);
		assertEquals(7, PlaybackServiceUtil.getQueue().length);
		assertEquals(2, PlaybackServiceUtil.getPlayPos());
		assertTrue(PlaybackServiceUtil.isPlaying());
		list.performItemClick(null, 2 + list.getHeaderViewsCount(), 0);
		assertTrue(!PlaybackServiceUtil.isPlaying());
	}

	@Test
	public void playAllStartsAtTheTappedSongUnderShuffleOnly() throws Exception {
		AlbumDetailFragment page = openAlbum(new Bundle());
		ListView list = list(page);
		// Under the SEQUENCE mode the host sets, play all starts from the first song and ignores
		// the tapped row, so the position is 0.
		list.performItemClick(null, 4 + list.getHeaderViewsCount(), 0);
		page.findViewById(R.id.btn_addall_song).performClick();
		assertEquals(0, PlaybackServiceUtil.getPlayPos());
		// Only after switching to SHUFFLE does play all start at the song tapped just before,
		// index 4.
		PlaybackServiceUtil.setPlayMode(PlayMode.SHUFFLE);
		list.performItemClick(null, 4 + list.getHeaderViewsCount(), 0);
		page.findViewById(R.id.btn_addall_song).performClick();
		assertEquals(4, PlaybackServiceUtil.getPlayPos());
	}

	@Test
	public void addsTheWholeAlbumToTheQueue() throws Exception {
		AlbumDetailFragment page = openAlbum(new Bundle());
		page.findViewById(R.id.net_song_add_all).performClick();
		page.findViewById(R.id.net_song_add_all).performClick();
		// Two clicks give 14 entries, 2 × 7, so adding the album again appends duplicates rather
		// than skipping songs already queued.
		assertEquals(14, PlaybackServiceUtil.getQueue().length);
	}

	@Test
	public void autoPlayPlaysOnOpen() throws Exception {
		Bundle extra = new Bundle();
		// With isauto_play set, the page queues all seven songs from index 0 as soon as they load,
		// with no click.
		extra.putBoolean("isauto_play", true);
		openAlbum(extra);
		assertEquals(7, PlaybackServiceUtil.getQueue().length);
		assertEquals(0, PlaybackServiceUtil.getPlayPos());
	}

	@Test
	public void sharesTheAlbumUnlessOfflineOrWithoutStorage() throws Exception {
		// Sharing needs mounted external storage; the first share starts a chooser whose wrapped
		// send intent has text naming albumid=1.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AlbumDetailFragment page = openAlbum(new Bundle());
		View share = page.findViewById(R.id.common_title_bar_btn_share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent chooser = shadowOf(host.activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("albumid=1"));

		// Offline, a share shows an alert dialog and starts no activity. The null check works
		// because the earlier getNextStartedActivity call already consumed the chooser intent.
		AppSettings.setOnlineMode(false);
		share.performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(null, shadowOf(host.activity).getNextStartedActivity());

		// Online mode is still off here, yet the no-storage toast is expected once storage is
		// removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		share.performClick();
		// Idles the main looper before the latest toast is read.
		host.idle();
		assertEquals(page.getString(R.string.mp3_share_no_sdcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theHeaderOpensOneInfoDialog() throws Exception {
		AlbumDetailFragment page = openAlbum(new Bundle());
		// The header is taken as the parent of the description text view.
		View header = (View) page.findViewById(R.id.album_description).getParent();
		header.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Blue Hours", ((TextView) dialog.findViewById(R.id.description_title)).getText().toString());
		header.performClick();
		// The second header click must leave the same dialog as the latest one, so the page reuses
		// a single info dialog instead of opening another.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theSingerButtonOpensTheSingerPageByName() throws Exception {
		AlbumDetailFragment page = openAlbum(new Bundle());
		page.findViewById(R.id.btn_enter_singer).performClick();
		host.idle();
		SingerDetailFragment singer = (SingerDetailFragment) host.current();
		// The singer page is opened by the singer's name under singer_search, not by a SingerInfo.
		assertEquals("Aria Vale", singer.getArguments().getString("singer_search"));
		// The singer page then searches by that name; its list must reach more than seven rows
		// before the wait ends.
		host.waitFor(() -> "Aria Vale".equals(singer.getTitleDelegate().getTitle())
				&& singer.getListDelegate().getListView().getAdapter().getCount() > 7);
	}

	@Test
	public void anUnknownAlbumShowsRetry() throws Exception {
		Bundle args = new Bundle();
		// The service has no album 999, so the load fails and the retry view appears; no singer or
		// title arguments are needed for that.
		args.putInt("albumid", 999);
		final AlbumDetailFragment page = host.open(AlbumDetailFragment.class, args);
		host.waitFor(() -> page.findViewById(R.id.net_song_retry).getVisibility() == View.VISIBLE);
	}
}
