package com.zaltatro.android.mediatransfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The devices of the transfer tests, played by the host: a Wi-Fi that gives this machine's address,
 * the hotspot (its sticky state broadcast says on), the audio device; plus waiting helpers.
 */
public class TransferDevices {

	/** On Wi-Fi at 127.0.0.1, the hotspot address setting at this machine, audio that plays. */
	public static void setUp() throws Exception {
		Context context = KugouApplication.getContext();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("hotspot_ip", "127.0.0.1").commit();
		context.sendStickyBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED")
				.putExtra(WifiManager.EXTRA_WIFI_STATE, 13));
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
	}

	public static void tearDown() {
		PlaybackServiceUtil.removeAllTrack();
	}

	/** A song file of size random bytes. */
	public static File song(File dir, String name, int size) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		byte[] data = new byte[size];
		new Random(name.hashCode()).nextBytes(data);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/** Runs the main looper until the condition holds; fails after timeoutMs. */
	public static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** The text of the QR code in the bitmap. */
	public static String readQr(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
				.getText();
	}
}
