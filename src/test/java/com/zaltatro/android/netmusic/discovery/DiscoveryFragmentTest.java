/*
 * Tests the discovery home page and the pages it opens, running against a MusicService started for
 * each test. setUp opens discovery from the home entry buttons and waits until the recommend list
 * has its 17 rows. Tests then check row view types and texts, tap songs, cells and more buttons,
 * and follow the playback queue, downloaded files, dialogs and started intents. waitFor and
 * waitUntil poll with 20 ms sleeps and a 10 s limit while idling the main looper. Two tests feed
 * hand-built entities straight into DiscoveryCategoryAdapter and DiscoveryRecAdapter.
 */
package com.zaltatro.android.netmusic.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.delegate.MainActivity;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.MV;
import com.zaltatro.android.netmusic.bills.classfication.AlbumDetailFragment;
import com.zaltatro.android.mv.MvCategoryEntity;
import com.zaltatro.android.netmusic.discovery.adapter.BaseDiscoveryAdapter;
import com.zaltatro.android.netmusic.discovery.adapter.DiscoveryCategoryAdapter;
import com.zaltatro.android.netmusic.discovery.adapter.DiscoveryRecAdapter;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.music.MusicService;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryFragmentTest {

	/** 5 headers, 6 songs, 2 + 1 + 1 playlist rows, 2 album rows. */
	static final int ROWS = 17;

	/**
	 * Started fresh in setUp and stopped in tearDown; its base URL is given to CachePolicies.
	 */
	private MusicService service;

	private MainActivity activity;

	/**
	 * The recommend list; row() and song() read from it, so a test that navigates away and back
	 * must assign it again.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		service = MusicService.start();
		CachePolicies.setBaseUrl(service.getBaseUrl());
		// Every media source reports a 1000 ms duration with no preparation delay, so playback can
		// start on any song URL.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = openDiscovery();
	}

	@After
	public void tearDown() {
		service.stop();
	}

	private ListView openDiscovery() throws Exception {
		ViewGroup entries = (ViewGroup) activity.findViewById(R.id.home_entries);
		// Clicks every home entry labelled with the discovery string; the loop does not stop at
		// the first match.
		for (int i = 0; i < entries.getChildCount(); i++) {
			Button entry = (Button) entries.getChildAt(i);
			if (entry.getText().toString().equals(activity.getString(R.string.discovery))) {
				entry.performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The discovery page's list is found through the fragment now in the main container after
		// the looper idles.
		ListView list = (ListView) current().getView().findViewById(android.R.id.list);
		waitFor(list, ROWS);
		return list;
	}

	@Test
	public void recommendListShowsEverySectionAndASongTapPlaysIt() throws Exception {
		ListAdapter adapter = list.getAdapter();
		// One expected view type per row: 0 for section headers, 1 for songs, and 2, 4, 5 and 3
		// for the other row kinds, matching the layout in ROWS.
		int[] types = { 0, 1, 1, 1, 1, 1, 1, 0, 2, 2, 0, 4, 0, 5, 0, 3, 3 };
		for (int i = 0; i < ROWS; i++) {
			assertEquals("row " + i, types[i], adapter.getItemViewType(i));
		}
		assertEquals(activity.getString(R.string.discovery_rec_song), text(row(0), R.id.discovery_rec_tv));
		// Row 10 is the header of the next playlist section, checked against its literal title.
		assertEquals("热门歌单", text(row(10), R.id.discovery_rec_tv));
		assertEquals("Tomas Reed - First Snow", text(row(1), R.id.item_title_tv));
		// The last song row, 6, hides its divider. Rebinding that view as row 1 shows the divider
		// again, so a recycled view gets its divider reset.
		View last = row(6);
		assertEquals(View.GONE, last.findViewById(R.id.divider).getVisibility());
		assertEquals(View.VISIBLE, adapter.getView(1, last, list).findViewById(R.id.divider).getVisibility());

		// Row 2 is the second song, since row 0 is the header. All six songs are queued and queue
		// index 1 holds that row's hash.
		list.performItemClick(row(2), 2, 0);
		assertTrue(PlaybackServiceUtil.isPlaying());
		assertEquals(6, PlaybackServiceUtil.getQueue().length);
		assertEquals(song(2), PlaybackServiceUtil.getQueue()[1].getHashValue());
	}

	@Test
	public void quickMenuOpensOnLongPressAndDownloads() throws Exception {
		// The long press is sent to the listener directly. Row 1 is built again afterwards and
		// still shows the open quick menu, so that state lives outside the view.
		list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 0);
		View row = row(1);
		GridView grid = (GridView) row.findViewById(R.id.quick_menu_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(activity.getString(R.string.quick_menu_download),
				((TextView) grid.getAdapter().getView(2, null, grid)).getText().toString());

		// The third menu item is clicked with its menu id as the item id. After 200 ms of looper
		// time, the file must grow past 44 bytes, the size of a plain WAV header, showing audio
		// data was written.
		grid.performItemClick(null, 2, R.id.menu_list_download);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		final File file = new File(Constants.SONG_DOWNLOAD_DIR, "Tomas Reed - First Snow.wav");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return file.length() > 44;
			}
		});
		// The quick menu closes once the download has started.
		assertEquals(View.GONE, ((GridView) row(1).findViewById(R.id.quick_menu_grid)).getVisibility());
	}

	@Test
	public void anAlbumCellOpensTheAlbumPage() throws Exception {
		((ViewGroup) row(15)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final AlbumDetailFragment page = (AlbumDetailFragment) current();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return page.getSongAdapter() != null && page.getSongAdapter().getCount() == 7;
			}
		});
		assertEquals("Blue Hours", page.getTitleDelegate().getTitle());
	}

	@Test
	public void aPlaylistPlaysAndItsCellOffersItsSongs() throws Exception {
		ViewGroup cells = (ViewGroup) row(8);
		// The more button on the first playlist cell plays that playlist straight away: five
		// songs, awaited because they load in the background.
		cells.getChildAt(0).findViewById(R.id.more_ib).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PlaybackServiceUtil.getQueue().length == 5 && PlaybackServiceUtil.isPlaying();
			}
		});

		((ViewGroup) row(8)).getChildAt(1).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, dialog.getListView().getAdapter().getCount());
		// Picking item 2 replaces the queue with those four songs and plays from index 2.
		shadowOf(dialog).clickOnItem(2);
		assertEquals(2, PlaybackServiceUtil.getPlayPos());
		assertEquals(4, PlaybackServiceUtil.getQueue().length);
	}

	@Test
	public void playlistsMoreOpensTheRowsInBothModes() throws Exception {
		// The more button on header row 7 opens the full playlist page, which lists nine rows.
		row(7).findViewById(R.id.discovery_rec_more_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) current().getView().findViewById(android.R.id.list);
		waitFor(rows, 9);
		assertEquals("Top of the Night", text(rows.getAdapter().getView(0, null, rows), R.id.find_special_name));
		assertEquals("99万", text(rows.getAdapter().getView(0, null, rows), R.id.find_special_time));

		assertEquals(View.VISIBLE, current().getView().findViewById(R.id.common_title_bar_btn_menu).getVisibility());
		// The title bar menu button switches the page to its other mode, so the first row changes;
		// the test waits for the new first name.
		current().getView().findViewById(R.id.common_title_bar_btn_menu).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(rows.getAdapter().getView(0, null, rows), R.id.find_special_name).equals("Fresh Picks");
			}
		});
		assertEquals("2025-12-01", text(rows.getAdapter().getView(0, null, rows), R.id.find_special_time));

		// The play button on the second playlist row queues its three songs and starts playback.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.find_special_play_btn).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PlaybackServiceUtil.getQueue().length == 3 && PlaybackServiceUtil.isPlaying();
			}
		});
	}

	@Test
	public void newSongsAndNewAlbumsMoreOpenTheirPagedLists() throws Exception {
		// Header row 0's more button opens the paged new-song list: 20 songs on the first page.
		row(0).findViewById(R.id.discovery_rec_more_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView songs = (ListView) current().getView().findViewById(android.R.id.list);
		waitFor(songs, 20);
		assertEquals("Tomas Reed - First Snow", ((KGSong) songs.getAdapter().getItem(0)).getDisplayName());
		// Selecting row 19, the last one, loads the next page, giving 32. Row 21 then plays at
		// queue position 21, since this list has no header.
		songs.setSelection(19);
		waitFor(songs, 32);
		songs.performItemClick(null, 21, 0);
		assertEquals(21, PlaybackServiceUtil.getPlayPos());
		assertTrue(PlaybackServiceUtil.isPlaying());

		current().getView().findViewById(R.id.common_title_bar_btn_back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Back on discovery the list is built again, so the field is set to the new one before
		// row() is used.
		list = (ListView) current().getView().findViewById(android.R.id.list);
		waitFor(list, ROWS);
		// Header row 14's more button opens the new-album list of five; its first album opens that
		// album's page with seven songs.
		row(14).findViewById(R.id.discovery_rec_more_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView albums = (ListView) current().getView().findViewById(android.R.id.list);
		waitFor(albums, 5);
		albums.getAdapter().getView(0, null, albums).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlbumDetailFragment page = (AlbumDetailFragment) current();
		waitUntil(() -> page.getSongAdapter() != null && page.getSongAdapter().getCount() == 7);
		assertEquals("Open Roads", page.getTitleDelegate().getTitle());
		assertEquals("Tomas Reed", text(page.getView(), R.id.album_singer));
	}

	@Test
	public void aCategoryListsItsMvsAndOnePlays() throws Exception {
		assertEquals(View.VISIBLE, current().getView().findViewById(R.id.common_title_bar_btn_menu).getVisibility());
		current().getView().findViewById(R.id.common_title_bar_btn_menu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The menu on discovery opens the MV page, with a category list of seven rows and an MV
		// list of 28.
		ListView categories = (ListView) current().getView().findViewById(R.id.discovery_mv_category_list);
		final ListView mvs = (ListView) current().getView().findViewById(R.id.discovery_mv_list);
		waitFor(categories, 7);
		waitFor(mvs, 28);
		assertEquals("歌手", text(categories.getAdapter().getView(1, null, categories), R.id.find_category_header));

		// Category row 2 holds the singer cells under the header at row 1.
		ViewGroup singers = (ViewGroup) categories.getAdapter().getView(2, null, categories);
		TextView aria = (TextView) singers.getChildAt(0).findViewById(R.id.find_category_text);
		assertEquals("Aria Vale", aria.getText().toString());
		aria.performClick();
		// Choosing the first singer filters the MVs to that singer's six.
		waitFor(mvs, 6);
		singers = (ViewGroup) categories.getAdapter().getView(2, null, categories);
		// The singer row is built again, and the chosen singer's text must now have the expected
		// selected text color.
		assertEquals(0xFF1E88E5, ((TextView) singers.getChildAt(0).findViewById(R.id.find_category_text)).getCurrentTextColor());

		// Tapping the second MV starts an activity whose data URL is the service base URL plus the
		// MV file path with that MV's hash.
		mvs.performItemClick(mvs.getAdapter().getView(1, null, mvs), 1, 1);
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		MV mv = (MV) mvs.getAdapter().getItem(1);
		assertEquals(service.getBaseUrl() + "/mv/file?hash=" + mv.getMvHash(), started[0].getDataString());
	}

	@Test
	public void allCategoriesIsChosenWithoutAParentList() throws Exception {
		MvCategoryEntity entity = new MvCategoryEntity();
		// With no parent categories, row 0 offers only the all-categories choice.
		entity.parentCategories = null;
		DiscoveryCategoryAdapter adapter = new DiscoveryCategoryAdapter(activity);
		adapter.setEntity(entity);
		// Both slots start at -2, a value the listener never reports here, so an unchanged slot
		// shows the listener was not called.
		final int[] chosen = { -2, -2 };
		adapter.setCategoryListener(new BaseDiscoveryAdapter.OnCategorySelectedListener() {
			public void onCategorySelected(MvCategoryEntity.MvCategory category, int parentId, String parentName) {
				chosen[0] = category.id;
				chosen[1] = parentId;
			}
		});
		adapter.getView(0, null, list).findViewById(R.id.find_category_text).performClick();
		assertEquals(0, chosen[0]);
		// The all-categories pick reports category id 0 and parent id -1.
		assertEquals(-1, chosen[1]);
	}

	/** The first group has no icon, so only the second group's header shows, over its own rows. */
	@Test
	public void aPlaylistGroupShowsUnderItsOwnHeader() throws Exception {
		RecEntity rec = new RecEntity();
		rec.songs = new ArrayList<RecEntity.Song>();
		rec.songs.add(new RecEntity.Song());
		rec.playlists = playlists("R");
		rec.firstCustomTitle = "Hot";
		rec.firstCustomIcon = "";
		rec.firstCustomPlaylists = playlists("H");
		rec.secondCustomTitle = "New";
		rec.secondCustomIcon = "i";
		rec.secondCustomPlaylists = playlists("N");
		rec.albums = new ArrayList<RecEntity.Album>();
		rec.albums.add(new RecEntity.Album());
		DiscoveryRecAdapter adapter = new DiscoveryRecAdapter(activity, new ListView(activity), null, null);
		adapter.bindData(new DiscoveryEntity(rec));
		// Eight rows: two each for the songs, the R playlists, the N group and the albums, so the
		// H group adds none.
		assertEquals(8, adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			// Builds every row once, so all row types are bound before rows 4 and 5 are checked.
			adapter.getView(i, null, list);
		}
		assertEquals("New", text(adapter.getView(4, null, list), R.id.discovery_rec_tv));
		assertEquals("N", text(((ViewGroup) adapter.getView(5, null, list)).getChildAt(0), R.id.title_tv));
	}

	/**
	 * Builds a list with one playlist whose specialName is the given name.
	 */
	private static List<RecEntity.Playlist> playlists(String name) {
		RecEntity.Playlist playlist = new RecEntity.Playlist();
		playlist.specialName = name;
		List<RecEntity.Playlist> playlists = new ArrayList<RecEntity.Playlist>();
		playlists.add(playlist);
		return playlists;
	}

	/**
	 * Returns the hash of the DiscoverySong at that row of the recommend list.
	 */
	private String song(int row) {
		return ((com.zaltatro.android.netmusic.discovery.entity.DiscoverySong) list.getAdapter().getItem(row)).song.hash;
	}

	private Fragment current() {
		return activity.getFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Waits until the list has an adapter whose count is exactly count, headers included.
	 */
	static void waitFor(final ListView list, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	/**
	 * Checks the condition before each sleep, so a condition that is already true returns at once.
	 * The main looper is idled after each 20 ms sleep, and a false condition past 10 s fails with
	 * "timed out".
	 */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
