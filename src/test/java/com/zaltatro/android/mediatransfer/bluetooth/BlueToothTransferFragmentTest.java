package com.zaltatro.android.mediatransfer.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiDevice;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiTransferMainFragment;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Bluetooth share from the hotspot entry's link; the system's Bluetooth app and a mail app are
 * played by the package manager's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueToothTransferFragmentTest {

	/**
	 * Registers a resolve entry for the package's ShareActivity with the shadow package manager,
	 * matching a multiple-send intent of any type.
	 */
	private static void installShareApp(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".ShareActivity";
		shadowOf(WifiDevice.context().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"), info);
	}

	@Test
	public void sharesTheChosenSongsWithTheBluetoothApp() throws Exception {
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" }) {
			PlaybackServiceUtil.scanSingleFile(WifiDevice.song(name, 100).getPath(), false);
		}
		// The mail app is registered first, yet the share goes to the Bluetooth package.
		installShareApp("com.example.mail");
		installShareApp("com.android.bluetooth");
		WifiTransferMainFragment main = Robolectric.buildActivity(WifiTransferMainFragment.class).setup().get();
		main.findViewById(R.id.wifi_main_bluetooth).performClick();
		BlueToothTransferFragment share = Robolectric.buildActivity(BlueToothTransferFragment.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		TextView count = share.findViewById(R.id.nav_count);
		ListView list = share.findViewById(android.R.id.list);
		WifiDevice.waitUntil(() -> list.getCount() == 3);
		assertEquals("共 3 首，已选 0 首", count.getText().toString());

		// selectAllLayout acts as the send control. With nothing chosen it only shows a toast and
		// starts nothing.
		share.findViewById(R.id.selectAllLayout).performClick();
		WifiDevice.waitUntil(() -> "请选择要发送的歌曲".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(share).getNextStartedActivity());

		// The label and the box each toggle all rows, so the counter reads 0, 3, 0, 3, 0.
		share.findViewById(R.id.selectAllLabel).performClick();
		assertEquals("共 3 首，已选 3 首", count.getText().toString());
		share.findViewById(R.id.selectAllBox).performClick();
		assertEquals("共 3 首，已选 0 首", count.getText().toString());
		share.findViewById(R.id.selectAllBox).performClick();
		assertEquals("共 3 首，已选 3 首", count.getText().toString());
		share.findViewById(R.id.selectAllLabel).performClick();
		assertEquals("共 3 首，已选 0 首", count.getText().toString());

		// A row's checkbox and a click on a row each select one song, rows 0 and 2, giving 2 of 3.
		list.getAdapter().getView(0, null, list).findViewById(R.id.audio_list_item_checkbox).performClick();
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, list.getAdapter().getItemId(2));
		assertEquals("共 3 首，已选 2 首", count.getText().toString());

		share.findViewById(R.id.selectAllLayout).performClick();
		Intent sent = WifiDevice.nextStarted(share);
		assertEquals("com.android.bluetooth", sent.getComponent().getPackageName());
		List<Uri> expected = new ArrayList<Uri>();
		// EXTRA_STREAM must hold file URIs of rows 0 and 2, in list order.
		for (int position : new int[] { 0, 2 }) {
			expected.add(Uri.fromFile(new java.io.File(((LocalMusic) list.getItemAtPosition(position)).getFilePath())));
		}
		assertEquals(expected, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertNull(shadowOf(share).getNextStartedActivity());
	}

	@Test
	public void selectAllBeforeTheSongsLoadDoesNothing() throws Exception {
		PlaybackServiceUtil.scanSingleFile(WifiDevice.song("a.mp3", 100).getPath(), false);
		ActivityController<BlueToothTransferFragment> controller = Robolectric.buildActivity(BlueToothTransferFragment.class);
		// The work looper is taken before setup and paused, so loading cannot finish while the
		// select-all controls are clicked.
		Looper work = controller.get().getWorkLooper();
		shadowOf(work).pause();
		BlueToothTransferFragment share = controller.setup().get();
		share.findViewById(R.id.selectAllLabel).performClick();
		share.findViewById(R.id.selectAllBox).performClick();
		share.findViewById(R.id.selectAllBox).performClick();
		shadowOf(work).unPause();
		ListView list = share.findViewById(android.R.id.list);
		WifiDevice.waitUntil(() -> list.getCount() == 1);
		// Had the earlier label, box, box clicks toggled, all rows would be selected and this
		// click would clear them to 0. The result of 1 of 1 shows those clicks left nothing
		// behind.
		share.findViewById(R.id.selectAllLabel).performClick();
		assertEquals("共 1 首，已选 1 首", ((TextView) share.findViewById(R.id.nav_count)).getText().toString());
		controller.pause().stop().destroy();
	}
}
