/*
 * Drives the radio list screen through RadioTestBase's helpers, against a stub music service. It
 * covers the home lists, playing and pausing a channel by tapping its row, and the error view with
 * retry when the service is down or the app is offline. It also covers the recently played section
 * and its full history list. Two checks bypass the screen: one feeds songs from the songs protocol
 * straight into onSongsLoaded. The other holds a request on a local socket to see what happens
 * when a second fill is asked for while the first is still running.
 */
package com.zaltatro.android.netmusic.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.framework.database.ChannelDao;
import com.zaltatro.framework.database.DatabaseContract;
import com.zaltatro.framework.netmusic.bean.radio.ChannelClass;
import com.zaltatro.framework.netmusic.channel.entity.ChannelSongsEntity;
import com.zaltatro.framework.netmusic.channel.protocol.ChannelGetSongsProtocol;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.music.MusicService;

@RunWith(RobolectricTestRunner.class)
public class RadioListFragmentTest extends RadioTestBase {

	private ListView list(int id) {
		return (ListView) find(id);
	}

	/**
	 * Reads the channel bound at a position from the adapter of the list with the given id.
	 */
	private Channel row(int listId, int position) {
		return (Channel) list(listId).getAdapter().getItem(position);
	}

	@Test
	public void homeShowsCategoriesAndRecommendedAndAChannelPlaysPausesAndResumes() throws Exception {
		openRadio();
		// The home list is ready once it is shown with its four channels.
		waitFor(() -> shown(find(R.id.channel_list)) && list(R.id.channel_list).getCount() == 4);
		ListView classes = list(R.id.channel_category_list);
		assertEquals(4, classes.getCount());
		assertEquals("主页", ((ChannelClass) classes.getAdapter().getItem(0)).getName());
		assertEquals("清晨电台", row(R.id.channel_list, 0).getFmName());
		// The menu button stays hidden on this screen.
		assertFalse(shown(find(R.id.common_title_bar_btn_menu)));

		tapRow(list(R.id.channel_list), 1);
		Channel channel = row(R.id.channel_list, 1);
		// A tap on an idle row plays it: the row's play status becomes "2", and the service
		// reports the same channel and display name.
		waitFor(() -> PlaybackServiceUtil.isPlaying() && "2".equals(channel.getPlayStatus()));
		assertEquals(channel, PlaybackServiceUtil.getCurrentPlayChannel());
		assertEquals(PlaybackServiceUtil.getDisplayName(), channel.getDisplayName());
		// the played channel joins the recently played section
		waitFor(() -> shown(find(R.id.history_custom_list)) && list(R.id.history_custom_list).getCount() == 1);

		tapRow(list(R.id.channel_list), 1);
		// A second tap pauses, giving status "3" while the service stops playing; a third tap
		// resumes.
		waitFor(() -> "3".equals(channel.getPlayStatus()));
		assertFalse(PlaybackServiceUtil.isPlaying());
		tapRow(list(R.id.channel_list), 1);
		waitFor(() -> "2".equals(channel.getPlayStatus()) && PlaybackServiceUtil.isPlaying());

		// another category lists its channels
		tapRow(classes, 1);
		waitFor(() -> shown(find(R.id.history_list)));
		assertFalse(shown(find(R.id.channel_list)));
		assertEquals("流行", row(R.id.history_list, 0).getClassName());
		// Footer rows are subtracted, so only the two channels of this category are counted.
		assertEquals(2, list(R.id.history_list).getAdapter().getCount() - list(R.id.history_list).getFooterViewsCount());
	}

	@Test
	public void serviceDownShowsRetryAndRetryRecovers() throws Exception {
		// The stub is stopped before the screen opens, so the first load fails.
		music.stop();
		openRadio();
		waitFor(() -> shown(find(R.id.layout_error)));
		assertFalse(shown(find(R.id.channel_list)));

		music = MusicService.start();
		// A restarted stub listens on a new base URL, which the app must be given before retry.
		CachePolicies.setBaseUrl(music.getBaseUrl());
		assertTrue(find(R.id.retry_button).performClick());
		waitFor(() -> shown(find(R.id.channel_list)) && list(R.id.channel_list).getCount() == 4);
		assertFalse(shown(find(R.id.layout_error)));
	}

	@Test
	public void offlineModeShowsRetryAndItsDialogGoesOnline() throws Exception {
		AppSettings.setOnlineMode(false);
		openRadio();
		waitFor(() -> shown(find(R.id.layout_error)));
		find(R.id.retry_button).performClick();
		// In offline mode the retry button opens a dialog; its positive button switches the app
		// online, and a second retry then loads.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> AppSettings.isOnlineMode());
		find(R.id.retry_button).performClick();
		waitFor(() -> shown(find(R.id.channel_list)) && list(R.id.channel_list).getCount() == 4);
	}

	@Test
	public void moreListsEveryPlayedChannelNewestFirst() throws Exception {
		openRadio();
		waitFor(() -> list(R.id.channel_list).getCount() == 4);
		// Plays all four home channels in turn, waiting on each until its status reads "2".
		for (int i = 0; i < 4; i++) {
			tapRow(list(R.id.channel_list), i);
			Channel c = row(R.id.channel_list, i);
			waitFor(() -> "2".equals(c.getPlayStatus()));
		}
		waitFor(() -> shown(find(R.id.history_custom_list_more)));
		// The recently played section shows three channels and a more button, even though four
		// were played.
		assertEquals(3, list(R.id.history_custom_list).getCount());
		find(R.id.history_custom_list_more).performClick();
		waitFor(() -> current() instanceof ChannelHistoryListFragment);
		ListView history = list(R.id.channel_list);
		assertEquals(4, history.getAdapter().getCount() - history.getFooterViewsCount());
		// The history list is newest first: the last channel played is at the top and the first
		// played is at the bottom.
		assertEquals("钢琴时光", ((Channel) history.getAdapter().getItem(0)).getFmName());
		assertEquals("清晨电台", ((Channel) history.getAdapter().getItem(3)).getFmName());

		// the oldest plays again from the history list, tapped on its picture and name
		history.getAdapter().getView(3, null, history).findViewById(R.id.radio_channel_entry).performClick();
		waitFor(() -> PlaybackServiceUtil.isPlaying()
				&& PlaybackServiceUtil.getCurrentPlayChannel().getFmName().equals("清晨电台"));
	}

	@Test
	public void aChannelTheServiceHasNoSongsForLeavesTheOthersSongsSaved() throws Exception {
		ArrayList<Channel> channels = new ArrayList<Channel>();
		// Fmid 99 is a channel the stub has no songs for, and fmid 1 is one it has.
		for (int id : new int[] { 99, 1 }) {
			Channel channel = new Channel();
			channel.setFmId(id);
			ChannelDao.getInstance().saveChannel(channel);
			channels.add(channel);
		}
		ArrayList<ChannelSongsEntity> songs = new ChannelGetSongsProtocol(RuntimeEnvironment.getApplication())
				.requestSongs(channels, 1, false);
		assertTrue(songs.get(0).getSongs().isEmpty());
		// The empty result for 99 does not stop channel 1's first song hash from being saved to
		// the channels table.
		new RadioListFragment().onSongsLoaded(songs);
		Cursor c = DatabaseContract.getDatabase().rawQuery("SELECT hashvalue FROM channels WHERE fmid = ?", new String[] { "1" });
		assertTrue(c.moveToFirst());
		assertEquals(songs.get(1).getSongs().get(0).getHashValue(), c.getString(0));
		c.close();
	}

	@Test
	public void aFillAskedForWhileAnotherRunsFillsTheNewList() throws Exception {
		// A Vector is used because the callback adds from another thread while the test thread
		// polls its size.
		final List<ArrayList<Channel>> filled = new Vector<ArrayList<Channel>>();
		RadioNetworkOperator operator = new RadioNetworkOperator(RuntimeEnvironment.getApplication(), "s");
		operator.setCallback(new RadioListFragment() {
			@Override
			public void onFillCompleted(ArrayList<Channel> channels) {
				filled.add(channels);
			}
		});
		ArrayList<Channel> first = new ArrayList<Channel>(), second = new ArrayList<Channel>();
		first.add(new Channel());
		second.add(new Channel());
		second.get(0).setFmId(3);
		// a slow service: the first list is still being filled when the second is asked for
		ServerSocket slow = new ServerSocket(0);
		CachePolicies.setBaseUrl("http://127.0.0.1:" + slow.getLocalPort());
		operator.requestFillSongs(first);
		Socket held = slow.accept();
		// The second fill is asked for while the first is held; the base URL is then restored so
		// that the second request reaches the stub.
		operator.requestFillSongs(second);
		CachePolicies.setBaseUrl(music.getBaseUrl());
		// The held request gets an empty data list, which ends the first fill.
		held.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"status\":1,\"data\":[]}".getBytes("UTF-8"));
		held.shutdownOutput();
		waitFor(() -> filled.size() == 2);
		// Two completions arrive, and the second carries the second list, filled with songs.
		assertSame(second, filled.get(1));
		assertFalse(second.get(0).getSongs().isEmpty());
		held.close();
		slow.close();
	}
}
