/*
 * Fakes Wi-Fi for transfer tests through Robolectric's `WifiManager` and `WifiInfo` shadows. Scan
 * results and the joined hotspot are set on the shadow, then announced with a broadcast, and the
 * main looper is idled so receivers run before the call returns. Waiting helpers idle the looper
 * between checks so posted work from transfer threads is delivered. Song files are zero-filled and
 * written to the app's external files folder.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the phones' Wi-Fi through Robolectric's shadows (scan results, the hotspot joined, whose
 * gateway is this machine) and waits for the transfer threads.
 */
public final class WifiDevice {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static WifiManager wifi() {
		return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
	}

	/** A scan finds these hotspots: ssid and level pairs. */
	public static void scanFinds(Object... ssidLevels) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		// Arguments come in pairs of SSID and level. A string in an odd position or a
		// non-`Integer` level throws `ClassCastException`, and an odd argument count throws
		// `ArrayIndexOutOfBoundsException`.
		for (int i = 0; i < ssidLevels.length; i += 2) {
			ScanResult result = new ScanResult();
			result.SSID = (String) ssidLevels[i];
			result.level = (Integer) ssidLevels[i + 1];
			results.add(result);
		}
		shadowOf(wifi()).setScanResults(results);
		context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone is now on hotspot ssid, whose gateway is 127.0.0.1. */
	public static void join(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi()).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007F;
		shadowOf(wifi()).setDhcpInfo(dhcp);
		context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives up after 2000 rounds of a 10 ms sleep, about 20 seconds plus the time the checks take,
	 * and idles the looper before each check.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Each started intent is taken off the shadow's queue, so a later call returns the next one.
	 */
	public static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** A song file of size bytes on this phone. */
	public static File song(String name, int size) throws Exception {
		File dir = new File(context().getExternalFilesDir(null), "songs");
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		return file;
	}

	/** The shown view under root whose text is text. */
	public static View withText(View root, String text) {
		// Matches shown text views by exact text. The depth-first walk returns the first match and
		// returns null if there is none.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
