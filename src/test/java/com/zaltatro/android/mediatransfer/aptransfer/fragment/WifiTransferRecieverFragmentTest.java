/*
 * Drives the receive side end to end. The home screen's 手机互传 entry leads to the start screen,
 * which brings up a hotspot named from Build.MODEL; an ApClient in the same JVM joins it, and the
 * receiver activity opens. The peer shares three songs. The test cancels one mid-transfer, plays
 * and stops another, and deletes rows with and without their files. It ends the session after the
 * peer leaves. Lists and counters are polled with WifiDevice.waitUntil because files arrive on
 * other threads.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.delegate.MainActivity;
import com.zaltatro.common.filemanager.dao.KGFileDao;
import com.zaltatro.framework.database.KGSongDao;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.transfer.AbstractWifiAp;
import com.zaltatro.framework.transfer.core.WifiApProvider;
import com.zaltatro.framework.transfer.wifi.ApClient;
import com.zaltatro.framework.transfer.wifi.ApTransferManager;
import com.zaltatro.framework.transfer.wifi.DeviceProfile;
import com.zaltatro.framework.transfer.wifi.share.ShareFile;
import com.zaltatro.framework.transfer.wifi.share.ShareFileInfo;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The receiving phone, from the launcher's entry; the sending phone is this app's ApClient in the
 * same JVM, over 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferRecieverFragmentTest {

	/**
	 * Created inside the test. tearDown releases it only when the test has not already released it
	 * and set it to null.
	 */
	private ApClient peer;

	@Before
	public void setUp() {
		// Every source the shadow MediaPlayer opens reports a 60000 ms duration and no preparation
		// delay, so a received file can be played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() {
		if (peer != null) {
			peer.release();
		}
		ApTransferManager.release();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh row view from the adapter, with no view to recycle, and returns its action
	 * button. Clicking it runs whatever listener the adapter binds for that position, not the row
	 * on screen.
	 */
	static View rowButton(ListView list, int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.music_action_btn);
	}

	@Test
	public void receivesSongsFromThePeer() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		WifiDevice.withText(home.getWindow().getDecorView(), "手机互传").performClick();
		WifiTransferMainFragment main = Robolectric.buildActivity(WifiTransferMainFragment.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		main.findViewById(R.id.wifi_main_receive).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.wifi_main_connecting).getVisibility());
		String hotspot = "ZTAP-" + Build.MODEL;
		assertEquals(hotspot, WifiDevice.wifi().getWifiApConfiguration().SSID);

		peer = new ApClient(WifiDevice.context());
		peer.setDeviceProfile(new DeviceProfile("PeerPhone", 1L << 30));
		peer.connect(hotspot);
		// Both the peer's connect and the join are done before the start screen hands off to the
		// receiver activity and finishes.
		WifiDevice.join(hotspot);
		Intent open = WifiDevice.nextStarted(main);
		assertEquals(WifiTransferRecieverFragment.class.getName(), open.getComponent().getClassName());
		assertTrue(main.isFinishing());
		WifiTransferRecieverFragment receiver = Robolectric.buildActivity(WifiTransferRecieverFragment.class, open)
				.setup().get();
		assertEquals("已连接：PeerPhone", text(receiver, R.id.wifi_share_connect_status));
		ListView list = receiver.findViewById(android.R.id.list);
		File dir = new File(AppSettings.getInstance().getMusicDir());

		peer.startSharing(new ShareFile(WifiDevice.song("a.mp3", 1000).getPath()));
		WifiDevice.waitUntil(() -> "已接收 1 首".equals(text(receiver, R.id.wifi_receive_number)));
		assertTrue(new File(dir, "a.mp3").isFile());

		// b is held at its start until its row's button cancels it
		CountDownLatch tapped = new CountDownLatch(1);
		((AbstractWifiAp) WifiApProvider.obtain(receiver)).addStateCallback(info -> {
			// Runs on the thread that reports states. Blocking there while b is STARTED keeps b in
			// the list until the latch is released, so the cancel tap cannot race the end of the
			// transfer.
			if (info.getFileName().equals("b.mp3") && info.getState() == ShareFileInfo.STATE_STARTED) {
				try {
					tapped.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		peer.startSharing(new ShareFile(WifiDevice.song("b.mp3", 400000).getPath()));
		WifiDevice.waitUntil(() -> list.getCount() == 2);
		// Row 0 holds b, the newest arrival; its button cancels it, and the peer's record "2", its
		// second share, ends CANCELLED.
		rowButton(list, 0).performClick();
		// Released only after the tap, so the cancel lands while b is still held.
		tapped.countDown();
		WifiDevice.waitUntil(() -> peer.getFileInfo("2").getState() == ShareFileInfo.STATE_CANCELLED);
		assertEquals(1, list.getCount());
		assertFalse(new File(dir, "b.mp3").exists());

		peer.startSharing(new ShareFile(WifiDevice.song("c.mp3", 2000).getPath()));
		WifiDevice.waitUntil(() -> "已接收 2 首".equals(text(receiver, R.id.wifi_receive_number)));
		File c = new File(dir, "c.mp3");
		// c is now row 0. A first click starts its playback, and a second click on the same row
		// stops it.
		list.performItemClick(null, 0, 0);
		assertTrue(PlaybackServiceUtil.isPlaying());
		assertTrue(PlaybackServiceUtil.comparePlaySongAndInputSong(KGFileDao.getFileByPath(c.getPath())));
		list.performItemClick(null, 0, 0);
		assertFalse(PlaybackServiceUtil.isPlaying());

		// With the delete dialog's box checked, OK removes c.mp3 and its song record, and the list
		// falls from 2 rows to 1.
		rowButton(list, 0).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.check_box_dialog_box)).setChecked(true);
		dialog.findViewById(R.id.button_dialog_ok).performClick();
		assertFalse(c.exists());
		assertNull(KGSongDao.getSongByPath(c.getPath()));
		assertEquals(1, list.getCount());
		assertEquals("已接收 1 首", text(receiver, R.id.wifi_receive_number));

		// a loses only its records
		File a = new File(dir, "a.mp3");
		// Without the box, OK keeps a.mp3 on disk and drops only its record, which empties the
		// list.
		rowButton(list, 0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_ok).performClick();
		assertTrue(a.isFile());
		assertNull(KGSongDao.getSongByPath(a.getPath()));
		assertEquals(0, list.getCount());

		peer.release();
		peer = null;
		WifiDevice.waitUntil(() -> "对方已断开连接".equals(text(receiver, R.id.wifi_share_connect_status)));
		// Back asks for confirmation. OK finishes the activity and leaves no current transfer.
		receiver.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_ok).performClick();
		assertTrue(receiver.isFinishing());
		assertNull(ApTransferManager.getCurrent());
	}
}
