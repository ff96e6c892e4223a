/*
 * Runs the Wi-Fi transfer screens end to end against a `PhonePeer` joined over the loopback
 * address. Songs go both ways, and `hold` flags on the peer pause it at chosen points, so that a
 * cancel lands while a song is waiting or still moving. Results are checked in the exchange
 * screen's lists and panel, in the library through `LocalMusicDao`, and against the peer's
 * received files. Teardown closes the peer, releases the manager's server and clears the playback
 * tracks, so a song played here does not carry into later tests.
 */
package com.zaltatro.android.mediatransfer.aptransfer;

import static com.zaltatro.android.mediatransfer.TransferDevices.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.android.common.delegate.MainActivity;
import com.zaltatro.android.mediatransfer.TransferDevices;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.PcMusicSendAdapter;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiTransferMainFragment1;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiTransferRecAndSendFragment;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiTransferSelectFragment;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.common.filemanager.dao.KGFileDao;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.transfer.PcTransferManager;
import com.zaltatro.framework.transfer.PcTransferServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.transfer.PhonePeer;

@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PhonePeer peer;

	@Before
	public void setUp() throws Exception {
		TransferDevices.setUp();
		peer = new PhonePeer(tmp.newFolder("peer"));
	}

	@After
	public void tearDown() throws Exception {
		peer.close();
		PcTransferManager.getInstance().releaseServer();
		TransferDevices.tearDown();
	}

	/** From the launcher: show the QR, the peer joins, songs each way (some cancelled), play, leave. */
	@Test
	public void showQrExchangeSongsPlayAndLeave() throws Exception {
		File songs = new File(Environment.getExternalStorageDirectory(), "songs");
		File a = TransferDevices.song(songs, "a.mp3", 300000);
		File b = TransferDevices.song(songs, "b.mp3", 200000);
		// `12 << 20` is 12 MiB, large enough that the song is still under way while the held peer
		// takes it in.
		File e = TransferDevices.song(songs, "e.mp3", 12 << 20);
		// All three songs are scanned so the local list reaches a count of 4; the songs are picked
		// at positions 1 to 3.
		PlaybackServiceUtil.scanSingleFile(a.getPath(), false);
		PlaybackServiceUtil.scanSingleFile(b.getPath(), false);
		PlaybackServiceUtil.scanSingleFile(e.getPath(), false);

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		TransferDevices.clickText(home.findViewById(R.id.home_entries), "Wi-Fi 传歌");
		final WifiTransferSelectFragment select = Robolectric
				.buildActivity(WifiTransferSelectFragment.class, shadowOf(home).getNextStartedActivity()).setup().get();
		waitUntil(() -> PcTransferManager.getInstance().getServer().getPort() >= 5000, 10000);
		select.findViewById(R.id.wifi_install_sdcard).performClick();
		final WifiTransferMainFragment1 qr = Robolectric
				.buildActivity(WifiTransferMainFragment1.class, shadowOf(select).getNextStartedActivity()).setup().get();
		final ImageView qrImage = (ImageView) qr.findViewById(R.id.wifi_qr_image);
		waitUntil(() -> qr.findViewById(R.id.wifi_qr_panel).getVisibility() == View.VISIBLE, 10000);
		assertTrue(((TextView) qr.findViewById(R.id.wifi_qr_ssid)).getText().toString().startsWith("当前WIFI:"));

		// The QR bitmap is decoded with ZXing, so the peer joins with exactly what the QR screen
		// drew.
		peer.joinPayload(TransferDevices.readQr(((BitmapDrawable) qrImage.getDrawable()).getBitmap()));
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(qr).getNextStartedActivity()) != null, 10000);
		final WifiTransferRecAndSendFragment exchange = Robolectric
				.buildActivity(WifiTransferRecAndSendFragment.class, next[0]).setup().get();
		final ListView local = (ListView) exchange.findViewById(R.id.local_list);
		waitUntil(() -> local.getAdapter().getCount() == 4, 10000);

		// send both songs; the second is cancelled while it waits for the peer's answer to the first
		peer.holdReplies = true;
		local.performItemClick(null, 1, 0);
		local.performItemClick(null, 2, 0);
		exchange.findViewById(R.id.send_btn).performClick();
		peer.await(3, 1, 10000);
		final ListView transfer = (ListView) exchange.findViewById(R.id.transfer_list);
		final PcMusicSendAdapter rows = (PcMusicSendAdapter) transfer.getAdapter();
		rows.getView(1, null, transfer).findViewById(R.id.music_action_layout).performClick();
		waitUntil(() -> rows.getCount() == 1, 10000);
		assertEquals(1, peer.await(17, 1, 10000).size());
		peer.releaseReplies();

		// a big song is cancelled while the slow peer takes it in: it does not count as sent
		peer.holdFiles = true;
		local.performItemClick(null, 3, 0);
		exchange.findViewById(R.id.send_btn).performClick();
		// Waits until the new row has moved some bytes, so the cancel hits mid-transfer.
		waitUntil(() -> rows.getCount() == 2 && ((PcMusic) rows.getItem(1)).transferredSize > 0, 10000);
		rows.getView(1, null, transfer).findViewById(R.id.music_action_layout).performClick();
		waitUntil(() -> rows.getCount() == 1, 10000);
		peer.holdFiles = false;

		// the peer sends two songs and cancels one of them while it arrives: it does not count as received
		File c = TransferDevices.song(tmp.newFolder("peersongs"), "c.mp3", 250000);
		// `1 << 20` is 1 MiB; d is written outside the peer's song folder.
		File d = TransferDevices.song(tmp.getRoot(), "d.mp3", 1 << 20);
		peer.sendList(new int[] { 101, 102 }, new File[] { c, d });
		peer.holdSending = true;
		// `sendFile` runs on its own thread because it blocks while sending is held. The exception
		// thrown when the phone drops the cancelled song is expected and swallowed.
		Thread sending = new Thread(() -> {
			try {
				peer.sendFile(102, d, null);
			} catch (Exception cut) {
				// the phone closes the cancelled song's connection
			}
		});
		sending.start();
		// Looks for the row of song 102 with bytes already received, so the peer's cancel arrives
		// mid-receive.
		waitUntil(() -> {
			for (int i = 0; i < rows.getCount(); i++) {
				if (((PcMusic) rows.getItem(i)).songId == 102 && ((PcMusic) rows.getItem(i)).transferredSize > 0) {
					return true;
				}
			}
			return false;
		}, 10000);
		peer.cancel(102);
		peer.holdSending = false;
		// The join is bounded at 10 seconds; song 101 is then sent whole.
		sending.join(10000);
		peer.sendFile(101, c, null);
		waitUntil(() -> exchange.findViewById(R.id.complete_state_panel).getVisibility() == View.VISIBLE, 10000);

		// The first awaited entry names the song the phone sent to completion. That song's bytes
		// on the phone must equal the peer's copy.
		String sent = peer.received(3).get(0).getJSONObject("music").getString("name");
		assertTrue(Arrays.equals(Files.readAllBytes(new File(songs, sent).toPath()),
				Files.readAllBytes(peer.receivedFile(sent).toPath())));
		assertEquals(2, peer.received(3).size());
		// Only c is added to the three local songs; cancelled d is not. c comes first in the
		// time-sorted list.
		assertEquals(4, LocalMusicDao.getAudioFromKGSongsSortedByTime().size());
		assertEquals("c", LocalMusicDao.getAudioFromKGSongsSortedByTime().get(0).getDisplayName());
		assertEquals("1", ((TextView) exchange.findViewById(R.id.complete_state_panel).findViewById(R.id.received_count)).getText());

		// play the received song
		int received = -1;
		// Keeps the last row with status 1. If no row has it, `received` stays -1 and `getView` is
		// called with -1.
		for (int i = 0; i < rows.getCount(); i++) {
			if (((PcMusic) rows.getItem(i)).status == 1) {
				received = i;
			}
		}
		rows.getView(received, null, transfer).findViewById(R.id.music_receive_done_layout).performClick();
		assertTrue(PlaybackServiceUtil.isPlaying());
		assertEquals("c", PlaybackServiceUtil.getDisplayName());

		// leave: the peer is told and the screen closes
		exchange.findViewById(R.id.common_title_bar_btn_back).performClick();
		waitUntil(() -> exchange.isFinishing(), 10000);
		assertNotNull(peer.await(18, 1, 10000).get(0));
	}

	/** Leaving mid-transfer asks first; a peer whose keep-alives stop closes the screen with a toast. */
	@Test
	public void leavingAsksFirstAndALostPeerCloses() throws Exception {
		PcTransferServer server = PcTransferManager.getInstance().getServer();
		// The port is bound directly here, because this test starts at the exchange screen without
		// the launcher or select screen.
		assertTrue(server.bindAvailablePort());
		// `keepAliveInterval` is shortened to 500 through reflection. `setLong` requires the field
		// to be a `long`, and it is set before the peer joins.
		Field interval = PcTransferServer.class.getDeclaredField("keepAliveInterval");
		interval.setAccessible(true);
		interval.setLong(server, 500);
		final WifiTransferRecAndSendFragment exchange = Robolectric.buildActivity(WifiTransferRecAndSendFragment.class,
				new Intent().putExtra("type", "wifi")).setup().get();
		peer.join("127.0.0.1", server.getPort());
		peer.await(19, 5, 10000);

		// Backing out mid-transfer shows a confirm dialog. Choosing cancel, then idling the looper
		// so any posted work runs, must leave the screen open.
		exchange.onBackPressed();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定离开？离开将终止传输歌曲。", ((TextView) ask.findViewById(R.id.confirm_message)).getText().toString());
		ask.findViewById(R.id.confirm_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exchange.isFinishing());

		// Once the peer stops answering keep-alives, the shortened interval lets the screen close
		// with a toast within the wait.
		peer.answerKeepAlive = false;
		waitUntil(() -> exchange.isFinishing(), 10000);
		assertEquals("您已断开连接", ShadowToast.getTextOfLatestToast());
	}

	/** The songs to send are listed by title; a song without one comes after the titled ones. */
	@Test
	public void localSongsByTitleUntitledLast() throws Exception {
		File songs = new File(Environment.getExternalStorageDirectory(), "songs");
		PlaybackServiceUtil.scanSingleFile(TransferDevices.song(songs, "a.mp3", 1000).getPath(), false);
		KGFile untitled = new KGFile();
		untitled.setFilePath(TransferDevices.song(songs, "x.mp3", 1000).getPath());
		// x is inserted through the DAOs under the name "x" rather than scanned. It sits between a
		// and b in insertion order, yet it is expected last.
		LocalMusicDao.insert(KGFileDao.insert(untitled), "x");
		PlaybackServiceUtil.scanSingleFile(TransferDevices.song(songs, "b.mp3", 1000).getPath(), false);
		final ListView local = (ListView) Robolectric.buildActivity(WifiTransferRecAndSendFragment.class).setup().get()
				.findViewById(R.id.local_list);
		waitUntil(() -> local.getAdapter().getCount() == 4, 10000);
		String order = "";
		// The loop starts at 1, past position 0, and concatenates the three song names.
		for (int i = 1; i < 4; i++) {
			order += ((LocalMusic) local.getItemAtPosition(i)).getDisplayName();
		}
		assertEquals("abx", order);
	}
}
