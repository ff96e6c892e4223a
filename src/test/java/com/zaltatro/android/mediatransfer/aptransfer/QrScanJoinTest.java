/*
 * Runs the join-by-scan flow of Wi-Fi transfer against a `PhonePeer` on this machine, which has
 * its own temporary folder. Each screen is built from the intent the previous screen started,
 * taken with `getNextStartedActivity` and passed to `Robolectric.buildActivity`. The server comes
 * from the `PcTransferManager` singleton. After each test the peer is closed and that server is
 * released, so a test does not inherit the previous test's server. The tests cover a full
 * scan-join-exchange-leave run, backing out of the scanner unjoined, and an unmounted card.
 */
package com.zaltatro.android.mediatransfer.aptransfer;

import static com.zaltatro.android.mediatransfer.TransferDevices.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.MainActivity;
import com.zaltatro.android.mediatransfer.TransferDevices;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiTransferMainFragment1;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiTransferRecAndSendFragment;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiTransferSelectFragment;
import com.zaltatro.android.mediatransfer.pctransfer.activity.QRCodeCaptureActivity;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.transfer.PcTransferManager;
import com.zaltatro.framework.transfer.PcTransferServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.transfer.PhonePeer;

@RunWith(RobolectricTestRunner.class)
public class QrScanJoinTest {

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
	}

	/** From the launcher: scan the peer's code (after one that is not a transfer code), join it, exchange and leave. */
	@Test
	public void scanPeerCodeJoinsItAndTheExchangeRunsToItsEnd() throws Exception {
		File a = TransferDevices.song(new File(Environment.getExternalStorageDirectory(), "songs"), "a.mp3", 3000);
		// Scanning registers the file with the library. The local list then waits for a count of 2
		// for this one song, and the song is picked at position 1.
		PlaybackServiceUtil.scanSingleFile(a.getPath(), false);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		TransferDevices.clickText(home.findViewById(R.id.home_entries), "Wi-Fi 传歌");
		WifiTransferSelectFragment select = Robolectric
				.buildActivity(WifiTransferSelectFragment.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// Waits until the server reports a port of 5000 or more before the scan button is used, so
		// the port later compared with the peer's greeting is already set.
		waitUntil(() -> PcTransferManager.getInstance().getServer().getPort() >= 5000, 10000);
		select.findViewById(R.id.wifi_qr_code_scan).performClick();
		Intent scan = shadowOf(select).getNextStartedActivity();
		// The scanner is opened with `flag` 1 and `type` "wifi"; both extras are checked before it
		// is built from that intent.
		assertEquals(1, scan.getIntExtra("flag", 0));
		assertEquals("wifi", scan.getStringExtra("type"));
		final QRCodeCaptureActivity scanner = Robolectric.buildActivity(QRCodeCaptureActivity.class, scan).setup().get();

		// A frame with a non-transfer code comes first, with a 300 ms pause before the peer's
		// code. The test then still expects the exchange screen to open, so the first code must
		// not end the scan.
		TransferDevices.showQr(scanner, "not a transfer code");
		Thread.sleep(300);
		TransferDevices.showQr(scanner, peer.payload());
		// A one-element array lets the lambda store the intent it found, because a lambda can only
		// capture effectively final locals.
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(scanner).getNextStartedActivity()) != null, 10000);
		assertEquals(WifiTransferRecAndSendFragment.class.getName(), next[0].getComponent().getClassName());
		// The first message from the peer's `await` carries a port that must equal the server's.
		// By this point the server must also hold the peer's model, "PeerPhone".
		JSONObject hello = peer.await(1, 1, 10000).get(0);
		assertEquals(PcTransferManager.getInstance().getServer().getPort(), hello.getInt("port"));
		assertEquals("PeerPhone", PcTransferManager.getInstance().getServer().getDestModel());

		// the peer keeps the link alive by itself; a song each way, then the done panel, then leaving
		final WifiTransferRecAndSendFragment exchange = Robolectric.buildActivity(WifiTransferRecAndSendFragment.class, next[0]).setup().get();
		assertEquals(1, peer.await(20, 1, 10000).size());
		final ListView local = (ListView) exchange.findViewById(R.id.local_list);
		waitUntil(() -> local.getAdapter().getCount() == 2, 10000);
		local.performItemClick(null, 1, 0);
		exchange.findViewById(R.id.send_btn).performClick();
		File c = TransferDevices.song(tmp.newFolder("peersongs"), "c.mp3", 2000);
		// The list announces id 101 with its file before `sendFile` streams the data under the
		// same id.
		peer.sendList(new int[] { 101 }, new File[] { c });
		peer.sendFile(101, c, null);
		// The done panel appears only after both directions have finished. Only then is the peer's
		// copy of a.mp3 checked against the original's length.
		waitUntil(() -> exchange.findViewById(R.id.complete_state_panel).getVisibility() == View.VISIBLE, 10000);
		assertTrue(peer.receivedFile("a.mp3").length() == a.length());
		exchange.findViewById(R.id.common_title_bar_btn_back).performClick();
		// The back button finishes the screen asynchronously, hence the wait. After it the peer
		// must receive exactly one more awaited message.
		waitUntil(() -> exchange.isFinishing(), 10000);
		assertEquals(1, peer.await(18, 1, 10000).size());
	}

	/** Backing out of the scanner before a phone joins lets the server go and turns Wi-Fi back on. */
	@Test
	public void leavingTheScannerUnjoinedLetsTheServerGo() throws Exception {
		WifiTransferSelectFragment select = Robolectric.buildActivity(WifiTransferSelectFragment.class).setup().get();
		waitUntil(() -> PcTransferManager.getInstance().getServer().getPort() >= 5000, 10000);
		// Keeps this server instance, so the test can check that the manager hands out a different
		// one once the scanner is destroyed.
		PcTransferServer server = PcTransferManager.getInstance().getServer();
		select.findViewById(R.id.wifi_qr_code_scan).performClick();
		ActivityController<QRCodeCaptureActivity> scanner = Robolectric
				.buildActivity(QRCodeCaptureActivity.class, shadowOf(select).getNextStartedActivity()).setup();
		WifiManager wifi = (WifiManager) scanner.get().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched off first, so the asserts below can show that leaving the scanner
		// turns it back on.
		wifi.setWifiEnabled(false);
		scanner.get().onBackPressed();
		scanner.destroy();
		assertTrue(server != PcTransferManager.getInstance().getServer());
		assertTrue(wifi.isWifiEnabled());
	}

	/** Without an SD card neither choice opens; the toast says why. */
	@Test
	public void unmountedCardGivesToast() throws Exception {
		// Overrides the mounted state that `TransferDevices.setUp` set, for this test only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		WifiTransferSelectFragment select = Robolectric.buildActivity(WifiTransferSelectFragment.class).setup().get();
		select.findViewById(R.id.wifi_install_sdcard).performClick();
		waitUntil(() -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals("SD卡未挂载,暂不能用传歌功能", ShadowToast.getTextOfLatestToast());
		assertFalse(select.isFinishing());
		// The toast is the only reaction: the select screen stays open and no activity is started.
		assertTrue(shadowOf(select).getNextStartedActivity() == null);

		// the QR screen's scan button says so too, and leaving that screen still lets its server go
		PcTransferServer server = PcTransferManager.getInstance().getServer();
		ActivityController<WifiTransferMainFragment1> qr = Robolectric.buildActivity(WifiTransferMainFragment1.class).setup();
		// The QR screen's scan button, looked up by its raw resource id. With no card it starts
		// nothing.
		qr.get().findViewById(2131298623).performClick();
		assertTrue(shadowOf(qr.get()).getNextStartedActivity() == null);
		qr.get().onBackPressed();
		qr.destroy();
		assertTrue(server != PcTransferManager.getInstance().getServer());
	}
}
