/*
 * Drives the song list of a radio channel, opened from the home list's entry view, against the
 * stub music service through RadioTestBase's helpers. It covers paged loading, playing the channel
 * from a tapped song, and the queue growing with the channel's next songs as it runs out. It also
 * covers a failed first page and its retry, collecting the channel, and refilling the play queue
 * from the manage button. The song list has a header row, so adapter positions are one more than
 * song indexes throughout.
 */
package com.zaltatro.android.netmusic.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.netmusic.discovery.ChannelCollectUtil;
import com.zaltatro.framework.database.ChannelDao;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.music.MusicService;

@RunWith(RobolectricTestRunner.class)
public class RadioSongListFragmentTest extends RadioTestBase {

	/**
	 * The first song the home list held for the opened channel, recorded before the song list
	 * loads.
	 */
	private KGSong firstStored;

	private RadioSongListFragment openChannel(int position) throws Exception {
		openRadio();
		ListView main = (ListView) find(R.id.channel_list);
		waitFor(() -> main.getCount() == 4);
		// Taken before the click so it can be compared with the first song the list shows.
		firstStored = ((Channel) main.getAdapter().getItem(position)).getSongs().get(0);
		main.getAdapter().getView(position, null, main).findViewById(R.id.radio_channel_entry).performClick();
		waitFor(() -> current() instanceof RadioSongListFragment);
		return (RadioSongListFragment) current();
	}

	private Bitmap headImage() {
		Drawable image = ((ImageView) find(R.id.head_image)).getDrawable();
		return image == null ? null : ((BitmapDrawable) image).getBitmap();
	}

	private ListView songs() {
		return (ListView) find(android.R.id.list);
	}

	private int songCount() {
		// Header rows are subtracted so that only songs are counted.
		return songs().getAdapter().getCount() - songs().getHeaderViewsCount();
	}

	@Test
	public void channelEntryOpensItsSongsPagedAndATapPlaysTheChannelFromThatSong() throws Exception {
		RadioSongListFragment fragment = openChannel(1);
		assertEquals("经典老歌", ((TextView) find(R.id.common_title_bar_text)).getText().toString());
		assertFalse(shown(find(R.id.common_title_bar_btn_menu)));
		// The first page holds 20 songs, and the head image is waited on along with it.
		waitFor(() -> songCount() == 20 && headImage() != null);
		// the channel's stored first song leads the page, and the page stays 20 long
		assertEquals(firstStored, songs().getAdapter().getItem(1));

		// Selecting the last song of the page loads the next 20.
		songs().setSelection(19);
		waitFor(() -> songCount() == 40);

		KGSong tapped = (KGSong) songs().getAdapter().getItem(3);
		// Tapping row 2 is expected to play adapter item 3, with channel fmid 3 becoming current
		// and heading the channel history.
		tapRow(songs(), 2);
		waitFor(() -> PlaybackServiceUtil.isPlaying());
		assertEquals(tapped, PlaybackServiceUtil.getCurKGSong());
		assertEquals(3, PlaybackServiceUtil.getCurrentPlayChannel().getFmId());
		assertEquals(3, ChannelDao.getInstance().getChannelHistory().get(0).getFmId());
		assertTrue(fragment.isAlive());

		// back home, the recommended channels come from their cache, the played one marked
		find(R.id.common_title_bar_btn_back).performClick();
		waitFor(() -> current() instanceof RadioListFragment && ((ListView) find(R.id.channel_list)).getCount() == 4);
		ListView main = (ListView) find(R.id.channel_list);
		// Back on the home list, the channel played from the song list shows status "2".
		waitFor(() -> "2".equals(((Channel) main.getAdapter().getItem(1)).getPlayStatus()));
	}

	/** Plays the queue on, a minute of the clock at a time, until the song at pos plays. */
	private static void playOnTo(int pos) {
		// Each step idles the main looper for one minute of clock time; 300 steps cap the wait,
		// and the assert reports a position that was never reached.
		for (int i = 0; i < 300 && PlaybackServiceUtil.getPlayPos() != pos; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		}
		assertEquals(pos, PlaybackServiceUtil.getPlayPos());
	}

	@Test
	public void aChannelPlaysPastItsQueueIntoItsNextSongs() throws Exception {
		openRadio();
		ListView main = (ListView) find(R.id.channel_list);
		waitFor(() -> main.getCount() == 4);
		tapRow(main, 1);
		waitFor(() -> PlaybackServiceUtil.isPlaying());
		main.getAdapter().getView(1, null, main).findViewById(R.id.radio_channel_entry).performClick();
		waitFor(() -> current() instanceof RadioSongListFragment);
		// The queue's length when the song list opens; the list is then waited on until it holds
		// at least that many songs.
		int end = PlaybackServiceUtil.getQueue().length;
		waitFor(() -> songCount() >= end);

		// the queue plays on; as its last song starts, the channel's next songs queue behind it and show,
		// whether the page's own next page (asked for on the short queue) comes back before them or after
		playOnTo(end - 1);
		// Idling the fragment's work looper lets its queued work run before the extended queue is
		// checked.
		shadowOf(((RadioSongListFragment) current()).getWorkLooper()).idle();
		waitFor(() -> PlaybackServiceUtil.getQueue().length == end + 20 && songCount() == end + 20
				&& songs().getAdapter().getItem(end + 20) == PlaybackServiceUtil.getQueue()[end + 19]);
		KGSong[] queue = PlaybackServiceUtil.getQueue();
		// Playing on past the old end reaches the first of the added songs, and it is still
		// playing.
		playOnTo(end);
		assertEquals(queue[end], PlaybackServiceUtil.getCurKGSong());
		assertTrue(PlaybackServiceUtil.isPlaying());

		// home, the row shows the song that plays, and its tap pauses and resumes
		find(R.id.common_title_bar_btn_back).performClick();
		waitFor(() -> current() instanceof RadioListFragment && ((ListView) find(R.id.channel_list)).getCount() == 4);
		ListView home = (ListView) find(R.id.channel_list);
		Channel row = (Channel) home.getAdapter().getItem(1);
		waitFor(() -> "2".equals(row.getPlayStatus()));
		// The home row shows the display name of the song now playing from the extended queue.
		assertEquals(queue[end].getDisplayName(), row.getDisplayName());
		tapRow(home, 1);
		waitFor(() -> "3".equals(row.getPlayStatus()) && !PlaybackServiceUtil.isPlaying());
		tapRow(home, 1);
		waitFor(() -> "2".equals(row.getPlayStatus()) && PlaybackServiceUtil.isPlaying());
	}

	@Test
	public void failedPageShowsRetryAndRetryLoads() throws Exception {
		openRadio();
		ListView main = (ListView) find(R.id.channel_list);
		waitFor(() -> main.getCount() == 4);
		// The stub is stopped after the home list loads, so only the song page request fails and
		// the loading layout stays shown.
		music.stop();
		main.getAdapter().getView(2, null, main).findViewById(R.id.radio_channel_entry).performClick();
		waitFor(() -> current() instanceof RadioSongListFragment && shown(find(R.id.loading_layout)));
		music = MusicService.start();
		CachePolicies.setBaseUrl(music.getBaseUrl());
		find(R.id.refresh_btn).performClick();
		// After the stub is restarted and the app is pointed at it, refresh loads the 20-song page
		// and hides the loading layout.
		waitFor(() -> songCount() == 20 && !shown(find(R.id.loading_layout)));
	}

	@Test
	public void collectToggles() throws Exception {
		openChannel(0);
		waitFor(() -> songCount() == 20);
		TextView collect = (TextView) find(R.id.collect);
		assertEquals("收藏", collect.getText().toString());
		collect.performClick();
		// The arguments 1, 0 and 5 are passed to the collected check as they stand; each click
		// flips both the stored state and the button text.
		assertTrue(ChannelCollectUtil.isCollected(1, 0, 5));
		assertEquals("已收藏", collect.getText().toString());
		collect.performClick();
		assertFalse(ChannelCollectUtil.isCollected(1, 0, 5));
		assertEquals("收藏", collect.getText().toString());
	}

	@Test
	public void manageRefillsThePlayQueueAfterThePlayingSong() throws Exception {
		openChannel(0);
		waitFor(() -> songCount() == 20);
		tapRow(songs(), 0);
		waitFor(() -> PlaybackServiceUtil.isPlaying());
		// the list follows the new queue first
		long until = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > until);
		KGSong playing = PlaybackServiceUtil.getCurKGSong();
		KGSong[] before = PlaybackServiceUtil.getQueue();

		find(R.id.manage).performClick();
		// the work thread empties the queue behind the playing song, then enqueues the batch: wait for both
		waitFor(() -> {
			KGSong[] q = PlaybackServiceUtil.getQueue();
			// Waits until the second queue entry has changed and the list shows it at item 2.
			return q.length > 1 && q[1] != before[1] && songs().getAdapter().getItem(2) == q[1];
		});
		// the playing song stays first, the channel's next batch follows it, in the queue and the list
		KGSong[] queue = PlaybackServiceUtil.getQueue();
		assertEquals(playing, queue[0]);
		assertEquals(songCount(), queue.length);
		// No song after the playing one repeats its hash, and each queue entry sits one row later
		// in the list.
		for (int i = 1; i < queue.length; i++) {
			assertFalse(playing.getHashValue().equals(queue[i].getHashValue()));
			assertEquals(queue[i], songs().getAdapter().getItem(i + 1));
		}
		assertEquals(playing, songs().getAdapter().getItem(1));
	}
}
