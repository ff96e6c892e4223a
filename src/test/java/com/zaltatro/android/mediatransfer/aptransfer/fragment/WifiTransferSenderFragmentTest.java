/*
 * Drives the send side end to end against an ApServer in the same JVM. Three 400000-byte songs are
 * scanned into the library, the start screen finds and joins the peer's hotspot, and the sender
 * activity opens with the peer's device size. The test checks the empty-selection toast, the
 * disabling of queued rows, cancelling a waiting song, the sent counter and switching hotspots
 * from a dialog. It also checks that leaving returns the peer to IDLE. A latch in the peer's state
 * callback holds the first song so that a later one can be cancelled while queued.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.delegate.MainActivity;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.transfer.HotspotState;
import com.zaltatro.framework.transfer.core.WifiApProvider;
import com.zaltatro.framework.transfer.AbstractWifiAp;
import com.zaltatro.framework.transfer.wifi.ApServer;
import com.zaltatro.framework.transfer.wifi.ApTransferManager;
import com.zaltatro.framework.transfer.wifi.DeviceProfile;
import com.zaltatro.framework.transfer.wifi.share.ShareFileInfo;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The sending phone, from the launcher's entry; the receiving phone is this app's ApServer in the
 * same JVM, over 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferSenderFragmentTest {

	private ApServer peer;

	@After
	public void tearDown() {
		peer.release();
		ApTransferManager.release();
	}

	/**
	 * Reads the id of the network the shadow WifiManager last enabled and returns that
	 * configuration's SSID, which keeps its surrounding quotes.
	 */
	private static String joinedSsid() {
		int id = shadowOf(WifiDevice.wifi()).getLastEnabledNetwork().first;
		return shadowOf(WifiDevice.wifi()).getWifiConfiguration(id).SSID;
	}

	/**
	 * Matches rows by the end of their file path; -1 means no row holds that name.
	 */
	private static int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((LocalMusic) list.getItemAtPosition(i)).getFilePath().endsWith(name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void sendsSongsToThePeer() throws Exception {
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" }) {
			PlaybackServiceUtil.scanSingleFile(WifiDevice.song(name, 400000).getPath(), false);
		}
		peer = new ApServer(WifiDevice.context());
		peer.setDeviceProfile(new DeviceProfile("PeerPhone", 5L << 30));
		// the peer holds a at its start, so b waits in the queue until its row's button cancels it
		CountDownLatch tapped = new CountDownLatch(1);
		peer.addStateCallback(info -> {
			if (info.getFileName().equals("a.mp3") && info.getState() == ShareFileInfo.STATE_STARTED) {
				try {
					tapped.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		WifiDevice.withText(home.getWindow().getDecorView(), "手机互传").performClick();
		WifiTransferMainFragment main = Robolectric.buildActivity(WifiTransferMainFragment.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		main.findViewById(R.id.wifi_main_send).performClick();
		assertEquals("正在查找附近的手机", WifiTransferRecieverFragmentTest.text(main, R.id.wifi_main_connecting_text));
		// Three networks with signal levels are found. Of the two ZTAP- hotspots, the one joined
		// is ZTAP-PeerPhone at -45, not ZTAP-Far at -80. HomeNet is not joined, although it is the
		// strongest at -30.
		WifiDevice.scanFinds("ZTAP-Far", -80, "HomeNet", -30, "ZTAP-PeerPhone", -45);
		assertEquals("已找到手机, 正在连接....", WifiTransferRecieverFragmentTest.text(main, R.id.wifi_main_connecting_text));
		assertEquals("\"ZTAP-PeerPhone\"", joinedSsid());
		WifiDevice.join("ZTAP-PeerPhone");
		Intent open = WifiDevice.nextStarted(main);
		assertEquals(WifiTransferSenderFragment.class.getName(), open.getComponent().getClassName());
		// The size given in the peer's DeviceProfile, 5 << 30 = 5368709120, reaches the sender
		// activity as extra_device_size.
		assertEquals(5L << 30, open.getLongExtra("extra_device_size", 0));
		WifiTransferSenderFragment sender = Robolectric.buildActivity(WifiTransferSenderFragment.class, open)
				.setup().get();
		assertTrue(WifiTransferRecieverFragmentTest.text(sender, R.id.wifi_share_connect_status).contains("PeerPhone"));

		ListView local = sender.findViewById(R.id.wifi_send_local_list);
		WifiDevice.waitUntil(() -> local.getCount() == 3);
		sender.findViewById(R.id.wifi_send_btn).performClick();
		// Send with nothing chosen only shows a toast.
		assertEquals("请选择要发送的歌曲", ShadowToast.getTextOfLatestToast());
		local.performItemClick(null, rowOf(local, "a.mp3"), 0);
		local.performItemClick(null, rowOf(local, "b.mp3"), 0);
		sender.findViewById(R.id.wifi_send_btn).performClick();
		// Chosen rows are disabled in the local list once sent, while the unchosen c stays
		// enabled.
		assertFalse(local.getAdapter().isEnabled(rowOf(local, "a.mp3")));
		assertTrue(local.getAdapter().isEnabled(rowOf(local, "c.mp3")));

		ListView sent = sender.findViewById(R.id.wifi_send_list);
		WifiDevice.waitUntil(() -> sent.getCount() == 2);
		// b is cancelled while a is still held, and then the latch lets a finish.
		WifiTransferRecieverFragmentTest.rowButton(sent, rowOf(sent, "b.mp3")).performClick();
		tapped.countDown();
		// Only a counts as sent. The cancelled b leaves no file at the peer, and its local row
		// becomes selectable again.
		WifiDevice.waitUntil(() -> "已发送 1 首".equals(WifiTransferRecieverFragmentTest.text(sender, R.id.wifi_send_number)));
		AbstractWifiAp link = (AbstractWifiAp) WifiApProvider.obtain(sender);
		assertEquals(ShareFileInfo.STATE_CANCELLED,
				link.getFileInfo(((LocalMusic) sent.getItemAtPosition(rowOf(sent, "b.mp3"))).getTransferTag()).getState());
		File dir = new File(AppSettings.getInstance().getMusicDir());
		// a arrives whole, at the 400000 bytes it was created with.
		assertEquals(400000, new File(dir, "a.mp3").length());
		assertFalse(new File(dir, "b.mp3").exists());
		assertTrue(local.getAdapter().isEnabled(rowOf(local, "b.mp3")));
		// a delivered row deleted still counts as sent
		WifiTransferRecieverFragmentTest.rowButton(sent, rowOf(sent, "a.mp3")).performClick();
		// After a's sent row is deleted, sending c still raises the counter from 1 to 2.
		local.performItemClick(null, rowOf(local, "c.mp3"), 0);
		sender.findViewById(R.id.wifi_send_btn).performClick();
		WifiDevice.waitUntil(() -> "已发送 2 首".equals(WifiTransferRecieverFragmentTest.text(sender, R.id.wifi_send_number)));

		// the dialog's own scan lists the peers' hotspots the system finds
		sender.findViewById(R.id.wifi_send_switch).performClick();
		ListView hotspots = ShadowDialog.getLatestDialog().findViewById(R.id.wifi_list_dialog_list);
		// Two of the three scanned networks carry the ZTAP- prefix. Row 0 is ZTAP-Far, and picking
		// it makes that the joined network.
		WifiDevice.waitUntil(() -> hotspots.getCount() == 2);
		hotspots.performItemClick(null, 0, 0);
		assertEquals("\"ZTAP-Far\"", joinedSsid());

		// Back asks first. After OK the sender finishes and the peer, once the link ends, returns
		// to IDLE.
		sender.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_ok).performClick();
		assertTrue(sender.isFinishing());
		WifiDevice.waitUntil(() -> peer.getState() == HotspotState.IDLE);
	}
}
