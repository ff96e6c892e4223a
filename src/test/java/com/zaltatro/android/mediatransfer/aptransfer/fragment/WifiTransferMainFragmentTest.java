/*
 * Robolectric tests for the start screen's three panels (choose, connecting, failed). They click
 * receive or send, move the main looper's clock up to or past the connect timeout, and check which
 * panel shows and whether ApTransferManager still has a current transfer. Cancel, back and leaving
 * the activity must each return to the choice and leave no timer behind.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.zaltatro.android.R;
import com.zaltatro.framework.transfer.wifi.ApTransferManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WifiTransferMainFragmentTest {

	/**
	 * ApTransferManager is reached through static calls, so it is released after each test so that
	 * no transfer started here stays current.
	 */
	@After
	public void tearDown() {
		ApTransferManager.release();
	}

	/**
	 * Exactly one panel may be VISIBLE; the other two must be GONE, not INVISIBLE.
	 */
	private static void assertPanel(WifiTransferMainFragment main, int shown) {
		for (int panel : new int[] { R.id.wifi_main_choose, R.id.wifi_main_connecting, R.id.wifi_main_failed }) {
			assertEquals(panel == shown ? View.VISIBLE : View.GONE, main.findViewById(panel).getVisibility());
		}
	}

	@Test
	public void noPeerInFiveMinutesFailsAndCancelReturnsToTheChoice() {
		WifiTransferMainFragment main = Robolectric.buildActivity(WifiTransferMainFragment.class).setup().get();
		main.findViewById(R.id.wifi_main_receive).performClick();
		// Four minutes in, the screen still waits; one more minute, five in all, reaches the
		// timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertPanel(main, R.id.wifi_main_connecting);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertPanel(main, R.id.wifi_main_failed);
		assertNull(ApTransferManager.getCurrent());
		main.findViewById(R.id.wifi_main_back).performClick();
		assertPanel(main, R.id.wifi_main_choose);

		main.findViewById(R.id.wifi_main_send).performClick();
		assertPanel(main, R.id.wifi_main_connecting);
		main.findViewById(R.id.wifi_main_cancel).performClick();
		assertPanel(main, R.id.wifi_main_choose);
		assertNull(ApTransferManager.getCurrent());
		// Idling a full five minutes after cancel shows that the send attempt's timeout no longer
		// fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertPanel(main, R.id.wifi_main_choose);
	}

	@Test
	public void comingBackWhileConnectingDropsThePendingTimeout() {
		ActivityController<WifiTransferMainFragment> controller = Robolectric.buildActivity(WifiTransferMainFragment.class).setup();
		WifiTransferMainFragment main = controller.get();
		main.findViewById(R.id.wifi_main_receive).performClick();
		// Leaving and coming back while connecting resets the screen to the choice panel.
		controller.pause().stop().restart().start().resume();
		assertPanel(main, R.id.wifi_main_choose);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertPanel(main, R.id.wifi_main_choose);
	}
}
