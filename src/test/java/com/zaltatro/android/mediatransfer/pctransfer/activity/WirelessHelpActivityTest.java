/*
 * Checks under Robolectric that the wireless help screen shows its expected title text and that
 * the back button in the common title bar closes the activity.
 */
package com.zaltatro.android.mediatransfer.pctransfer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zaltatro.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WirelessHelpActivityTest {

	@Test
	public void showsHelpAndBackCloses() {
		// setup() takes the activity through create, start and resume, so its content view is
		// inflated before the title bar views are looked up.
		ActivityController<WirelessHelpActivity> controller = Robolectric.buildActivity(WirelessHelpActivity.class).setup();
		WirelessHelpActivity activity = controller.get();
		assertEquals("使用方法", ((TextView) activity.findViewById(R.id.common_title_bar_text)).getText().toString());
		activity.findViewById(R.id.common_title_bar_btn_back).performClick();
		// performClick runs the click listener at once, so the screen is already finishing without
		// idling the looper.
		assertTrue(activity.isFinishing());
	}
}
