/*
 * Tests the computer transfer flow, with ComputerPeer playing the computer. It covers the
 * chooser's wired and wireless routes, and the USB screen following the cable and its timeout. It
 * also covers the receive screen's song rows, counter, notification and disconnect dialogs, the QR
 * scanner's failed and successful connects, and the computer's requests for phone info, songs,
 * deletion and lyrics. TransferDevices.setUp prepares each test. The phone's transfer threads,
 * reached through static BackgroundServiceUtil calls, are disconnected after each test. Messages
 * the phone sends are collected with pc.await and checked as JSON.
 */
package com.zaltatro.android.mediatransfer.pctransfer;

import static com.zaltatro.android.mediatransfer.TransferDevices.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.delegate.MainActivity;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.android.mediatransfer.TransferDevices;
import com.zaltatro.android.mediatransfer.pctransfer.activity.PcSongTransferActivity;
import com.zaltatro.android.mediatransfer.pctransfer.activity.QRCodeCaptureActivity;
import com.zaltatro.android.mediatransfer.pctransfer.activity.TransferSongActivity;
import com.zaltatro.android.mediatransfer.pctransfer.activity.USBTransferActivity;
import com.zaltatro.android.mediatransfer.pctransfer.activity.WirelessHelpActivity;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

import stubs.transfer.ComputerPeer;

@RunWith(RobolectricTestRunner.class)
public class PcTransferTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One computer per test, closed in tearDown after the phone's transfer threads are
	 * disconnected.
	 */
	private final ComputerPeer pc = new ComputerPeer();

	@Before
	public void setUp() throws Exception {
		TransferDevices.setUp();
	}

	@After
	public void tearDown() throws Exception {
		BackgroundServiceUtil.disConnectAllTransferThread(true);
		pc.close();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The computer MyPC links over the cable, and the receive screen opens. */
	private TransferSongActivity usbLinkAndReceiveScreen() throws Exception {
		// The cable goes in and USB transfer is checked active before the computer connects to the
		// port from AppSettings. Its hello names it MyPC, which later shows in the receive
		// screen's title.
		TransferDevices.cable(true);
		assertTrue(BackgroundServiceUtil.transferViaUSB());
		pc.connectUsb(AppSettings.getInstance().getUsbPort());
		pc.await(1, 1, 10000);
		pc.hello("MyPC");
		return Robolectric.buildActivity(TransferSongActivity.class).setup().get();
	}

	private static ArrayList<PcMusic> rows(TransferSongActivity screen) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		ArrayList<PcMusic> rows = new ArrayList<PcMusic>();
		// Checks for a null adapter on every pass, so polling before the screen sets its adapter
		// returns an empty list instead of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add((PcMusic) list.getAdapter().getItem(i));
		}
		return rows;
	}

	@Test
	public void chooserOpensUsbOrScannerAndClosesWhenATransferTakesOver() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home screen's 电脑传歌 entry opens the chooser.
		TransferDevices.clickText(home.findViewById(R.id.home_entries), "电脑传歌");
		PcSongTransferActivity chooser = Robolectric
				.buildActivity(PcSongTransferActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		chooser.findViewById(R.id.btn_wired).performClick();
		Intent usb = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals(USBTransferActivity.class.getName(), usb.getComponent().getClassName());

		// With no active network, the wireless button only shows the network-check failure toast.
		shadowOf((ConnectivityManager) chooser.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		chooser.findViewById(R.id.btn_wireless).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(chooser.getString(R.string.network_checked_failed), ShadowToast.getTextOfLatestToast());
		// Calling TransferDevices.setUp again lets the wireless button open the QR scanner
		// instead.
		TransferDevices.setUp();
		chooser.findViewById(R.id.btn_wireless).performClick();
		Intent scan = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals(QRCodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertFalse(chooser.isFinishing());

		// Starting the scanner left the chooser open; the USB screen's RESULT_OK finishes it.
		shadowOf(chooser).receiveResult(usb, Activity.RESULT_OK, null);
		assertTrue(chooser.isFinishing());

		USBTransferActivity usbScreen = Robolectric.buildActivity(USBTransferActivity.class, usb).setup().get();
		// Switching to wireless from the USB screen opens the scanner and finishes with RESULT_OK,
		// the result the chooser answers by finishing.
		usbScreen.findViewById(R.id.usb_transfer_wifi_transfer).performClick();
		assertEquals(QRCodeCaptureActivity.class.getName(), shadowOf(usbScreen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(usbScreen).getResultCode());
		assertTrue(usbScreen.isFinishing());
	}

	@Test
	public void usbScreenFollowsTheCableTimesOutAndOpensTheReceiveScreen() throws Exception {
		final USBTransferActivity usb = Robolectric.buildActivity(USBTransferActivity.class).setup().get();
		// The status follows the cable: waiting for USB when unplugged, and waiting for a
		// connection when plugged in. After 15 seconds of idle main-looper time it shows the
		// timeout text, with its hint visible.
		TransferDevices.cable(false);
		assertEquals(usb.getString(R.string.waiting_for_usb), text(usb, R.id.usb_transfer_status));
		TransferDevices.cable(true);
		assertEquals(usb.getString(R.string.waiting_for_connecting), text(usb, R.id.usb_transfer_status));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(usb.getString(R.string.pc_connect_time_out), text(usb, R.id.usb_transfer_status));
		assertEquals(View.VISIBLE, usb.findViewById(R.id.usb_transfer_timeout_text).getVisibility());

		assertTrue(BackgroundServiceUtil.transferViaUSB());
		// A connect after the timeout still succeeds. 1.5 seconds after the connected status, the
		// screen opens the receive screen and finishes with RESULT_OK, and the phone's Build.MODEL
		// reaches the computer as phonename.
		pc.connectUsb(AppSettings.getInstance().getUsbPort());
		waitUntil(() -> text(usb, R.id.usb_transfer_status).equals(usb.getString(R.string.usb_connecteed)), 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(TransferSongActivity.class.getName(), shadowOf(usb).getNextStartedActivity().getComponent().getClassName());
		assertTrue(usb.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(usb).getResultCode());
		assertEquals(Build.MODEL, pc.await(1, 1, 10000).get(0).getString("phonename"));
	}

	@Test
	public void receiveScreenShowsSongsProgressAndClosesWhenTheCableIsPulled() throws Exception {
		final TransferSongActivity screen = usbLinkAndReceiveScreen();
		pc.keepAlive(1000);
		File dir = tmp.newFolder("pc");
		File good = TransferDevices.song(dir, "good.mp3", 400000);
		File bad = TransferDevices.song(dir, "bad.mp3", 1000);
		File later = TransferDevices.song(dir, "later.mp3", 1000);
		// Three songs are listed as 201, 202 and 203. 203 is cancelled before any file is sent;
		// good.mp3 goes with null and bad.mp3 with a supplied 32-character value.
		pc.sendList(new int[] { 201, 202, 203 }, new File[] { good, bad, later });
		pc.cancel(203);
		pc.sendFile(201, good, null);
		pc.sendFile(202, bad, "0123456789abcdef0123456789abcdef");
		// The rows end as status 1 for good, 2 for bad and 3 for the cancelled later. The computer
		// gets status 1 and 0 back for the first two, and only good.mp3 reaches the music dir.
		waitUntil(() -> rows(screen).size() == 3 && rows(screen).get(1).status == 2, 10000);
		assertEquals(1, rows(screen).get(0).status);
		assertEquals(3, rows(screen).get(2).status);
		waitUntil(() -> text(screen, R.id.kgb_pc_music_title).equals(String.format(screen.getString(R.string.success_transfer_song), 1)), 10000);
		assertEquals("接收MyPC的歌曲", text(screen, R.id.kgb_pc_title_text));
		assertEquals("USB连接成功", text(screen, R.id.pc_status));
		// On USB the disconnect button stays hidden, unlike on the wireless link.
		assertEquals(View.GONE, screen.findViewById(R.id.btn_disconnect).getVisibility());
		JSONArray results = new JSONArray(pc.await(10, 2, 10000));
		assertEquals(1, results.getJSONObject(0).getInt("status"));
		assertEquals(0, results.getJSONObject(1).getInt("status"));
		assertEquals("good", LocalMusicDao.getAudioFromKGSongsSortedByTime().get(0).getDisplayName());
		// ISO-8859-1 decodes each byte to one char, so any byte value reads without error when the
		// two files are compared.
		assertTrue(Files.readAllLines(good.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).equals(
				Files.readAllLines(new File(AppSettings.getInstance().getMusicDir(), "good.mp3").toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)));
		assertFalse(new File(AppSettings.getInstance().getMusicDir(), "bad.mp3").exists());

		NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 0 cancels itself when tapped and reopens the receive screen.
		Notification done = shadowOf(nm).getNotification(0);
		assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(TransferSongActivity.class.getName(),
				shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

		// Pulling the cable raises a dialog. After its OK and an idle main looper the screen
		// finishes, and the computer gets one more message.
		TransferDevices.cable(false);
		Dialog lost = ShadowDialog.getLatestDialog();
		assertTrue(lost.isShowing());
		lost.findViewById(R.id.confirm_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertEquals(1, pc.await(18, 1, 10000).size());
	}

	@Test
	public void theComputerSayingGoodbyeTellsTheReceiveScreen() throws Exception {
		final TransferSongActivity screen = usbLinkAndReceiveScreen();
		waitUntil(() -> "USB连接成功".equals(text(screen, R.id.pc_status)), 10000);
		// The computer's goodbye raises the dialog that says the link to the computer has ended.
		pc.bye();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		assertEquals("已与电脑断开连接",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_message)).getText().toString());
	}

	@Test
	public void wirelessScanConnectsAndDisconnectAsksFirst() throws Exception {
		// Binding port 0 and closing the socket yields a port with nothing listening, so the
		// scanned address fails to connect.
		ServerSocket gone = new ServerSocket(0);
		gone.close();
		// The QR payload is Base64 of UTF-8 JSON that holds ip and port.
		String dead = Base64.getEncoder().encodeToString(
				new JSONObject().put("ip", "127.0.0.1").put("port", gone.getLocalPort()).toString().getBytes("UTF-8"));
		final QRCodeCaptureActivity scanner = Robolectric.buildActivity(QRCodeCaptureActivity.class).setup().get();
		scanner.findViewById(R.id.qr_help_link).performClick();
		assertEquals(WirelessHelpActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
		// a computer that does not answer: the toast, and the scanner stays and scans on
		TransferDevices.showQr(scanner, dead);
		waitUntil(() -> scanner.getString(R.string.qr_connect_failed).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(scanner.isFinishing());
		assertEquals(null, shadowOf(scanner).getNextStartedActivity());
		// The scanner connects to the payload from pc.listen, opens the receive screen and returns
		// RESULT_OK.
		TransferDevices.showQr(scanner, pc.listen());
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(scanner).getNextStartedActivity()) != null, 10000);
		assertEquals(TransferSongActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		pc.await(1, 1, 10000);
		pc.hello("MyPC");
		pc.keepAlive(1000);

		final TransferSongActivity screen = Robolectric.buildActivity(TransferSongActivity.class, next[0]).setup().get();
		File song = TransferDevices.song(tmp.newFolder("pc"), "w.mp3", 2000);
		pc.sendList(new int[] { 301 }, new File[] { song });
		pc.sendFile(301, song, null);
		waitUntil(() -> rows(screen).size() == 1 && rows(screen).get(0).status == 1, 10000);
		// Wireless shows its own status text and, unlike USB, a visible disconnect button.
		waitUntil(() -> "无线连接成功".equals(text(screen, R.id.pc_status)), 10000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_disconnect).getVisibility());

		// Disconnect asks first. OK finishes the screen, the computer gets one more message, and
		// the computer name is reset to empty.
		screen.findViewById(R.id.btn_disconnect).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.cancel_transfering_confirm),
				((TextView) ask.findViewById(R.id.confirm_message)).getText().toString());
		ask.findViewById(R.id.confirm_ok).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(1, pc.await(18, 1, 10000).size());
		// the next computer's screen does not take this one's name
		assertEquals("", BackgroundServiceUtil.getPCName());
	}

	@Test
	public void computerAsksInfoAndSongsDeletesAndSendsLyricsThenLosesTheLink() throws Exception {
		File songs = new File(Environment.getExternalStorageDirectory(), "songs");
		// scanSingleFile returns the song id; the ids are used later to delete gone.mp3 and to
		// target keep.mp3's lyric.
		long keep = PlaybackServiceUtil.scanSingleFile(TransferDevices.song(songs, "keep.mp3", 3000).getPath(), false);
		File gone = TransferDevices.song(songs, "gone.mp3", 3000);
		long goneId = PlaybackServiceUtil.scanSingleFile(gone.getPath(), false);
		PcTransferManager manager = BackgroundServiceUtil.getPcTransferManager();
		// The manager from BackgroundServiceUtil gets its private aliveInterval set to 500 through
		// reflection, before the computer connects.
		Field interval = PcTransferManager.class.getDeclaredField("aliveInterval");
		interval.setAccessible(true);
		interval.setLong(manager, 500);
		pc.connectUsb(AppSettings.getInstance().getUsbPort());
		pc.keepAlive(50);

		pc.askInfo();
		// The info reply names the phone by Build.MODEL and carries totalsize and restsize.
		JSONObject info = pc.await(12, 1, 10000).get(0);
		assertEquals(Build.MODEL, info.getString("phonename"));
		assertTrue(info.has("totalsize") && info.has("restsize"));
		pc.askSongs();
		JSONArray musics = pc.await(9, 1, 10000).get(0).getJSONArray("musics");
		// Both scanned songs are listed, with gone.mp3 first.
		assertEquals(2, musics.length());
		assertEquals(goneId, musics.getJSONObject(0).getLong("songId"));

		// Deleting by song id reports status 1 and removes the file and its library entry, which
		// leaves one song.
		pc.delete((int) goneId);
		assertEquals(1, pc.await(11, 1, 10000).get(0).getInt("status"));
		assertFalse(gone.exists());
		assertEquals(1, LocalMusicDao.getAudioFromKGSongsSortedByTime().size());
		File lyric = TransferDevices.song(tmp.getRoot(), "x.lrc", 300);
		// The lyric sent for keep is saved under LYRIC_PATH as keep.lrc, named after the song
		// rather than the sent x.lrc, and polled until all 300 bytes are there.
		pc.lyric((int) keep, lyric);
		final File saved = new File(Constants.LYRIC_PATH + "keep.lrc");
		waitUntil(() -> saved.length() == 300, 10000);

		TransferSongActivity screen = Robolectric.buildActivity(TransferSongActivity.class).setup().get();
		// Once keep-alives stop, the transfer state reaches 2 and the disconnected dialog shows.
		// OK then finishes the receive screen, and the app has broadcast
		// com.zaltatro.android.action.disconnected.
		pc.stopKeepAlive();
		waitUntil(() -> BackgroundServiceUtil.getTransferState() == 2, 10000);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		Dialog lost = ShadowDialog.getLatestDialog();
		assertEquals("已与电脑断开连接", ((TextView) lost.findViewById(R.id.confirm_message)).getText().toString());
		lost.findViewById(R.id.confirm_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		// ORs over every broadcast sent so far, so any one matching intent makes it true.
		boolean told = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			told |= "com.zaltatro.android.action.disconnected".equals(i.getAction());
		}
		assertTrue(told);
	}
}
