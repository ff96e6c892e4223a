/*
 * Checks the text the special-list adapter puts in its time view for five items, each built with a
 * publish time relative to today and a play count. The same adapter is read first in its default
 * mode, where the view shows the play count. It is then read again after setMode(2), where the
 * view shows a label derived from the publish time. Each read inflates a fresh row through getView
 * with no recycled view.
 */
package com.zaltatro.android.netmusic.discovery.adapter;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.netmusic.discovery.entity.SpecialItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoverySpecialAdapterTest {

	private static SpecialItem item(Calendar time, int playCount) {
		SpecialItem item = new SpecialItem();
		item.specialName = "x";
		// The publish time is stored as text in the pattern the adapter is expected to read,
		// formatted with a fixed locale so the digits do not depend on the device.
		item.publishTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(time.getTime());
		item.playCount = playCount;
		return item;
	}

	private static Calendar daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days);
		return c;
	}

	@Test
	public void publishTimesAndPlayCounts() {
		ArrayList<SpecialItem> items = new ArrayList<SpecialItem>();
		items.add(item(daysAgo(0), 15000));
		items.add(item(daysAgo(1), 9999));
		items.add(item(daysAgo(800), 0));
		// A negative day count gives a publish time two days in the future.
		items.add(item(daysAgo(-2), 0));
		items.add(item(daysAgo(2), 0));
		DiscoverySpecialAdapter adapter = new DiscoverySpecialAdapter(RuntimeEnvironment.getApplication(), null, null);
		adapter.setMusicList(items);
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		// 15000 plays are expected as "2万", while 9999 stays as plain digits.
		assertEquals("2万", time(adapter, list, 0));
		assertEquals("9999", time(adapter, list, 1));

		adapter.setMode(2);
		assertEquals("今天", time(adapter, list, 0));
		// On the first day of the year, yesterday falls in the previous year, so the full date is
		// expected instead of the yesterday label.
		boolean newYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == 1;
		assertEquals(newYear ? new SimpleDateFormat("yyyy-MM-dd").format(daysAgo(1).getTime()) : "昨天",
				time(adapter, list, 1));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(daysAgo(800).getTime()), time(adapter, list, 2));
		// A publish time in the future gives an empty label.
		assertEquals("", time(adapter, list, 3));
		// The month-day form is checked only when two days ago is still in the current year;
		// otherwise the check is skipped.
		if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) > 2) {
			assertEquals(new SimpleDateFormat("MM-dd").format(daysAgo(2).getTime()), time(adapter, list, 4));
		}
	}

	private static String time(DiscoverySpecialAdapter adapter, ListView list, int position) {
		return ((TextView) adapter.getView(position, null, list).findViewById(R.id.find_special_time)).getText()
				.toString();
	}
}
