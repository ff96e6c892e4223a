package com.zaltatro.android.mediatransfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Environment;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.QRCodeReader;
import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.mediatransfer.pctransfer.activity.camera.CameraManager;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The devices of the transfer tests, played by the host: a Wi-Fi that gives this machine's address,
 * the hotspot (its sticky state broadcast says on), the audio device, the USB cable (the battery
 * broadcast) and the camera (preview frames); plus waiting helpers.
 */
public class TransferDevices {

	/** SD card mounted, on Wi-Fi at 127.0.0.1, the hotspot address setting at this machine, a free USB port, audio that plays. */
	public static void setUp() throws Exception {
		Context context = KugouApplication.getContext();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		int usbPort;
		try (ServerSocket free = new ServerSocket(0)) {
			usbPort = free.getLocalPort();
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("hotspot_ip", "127.0.0.1")
				.putInt("usb_port", usbPort).commit();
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

	/** The USB cable: a battery broadcast, plugged into USB or not. */
	public static void cable(boolean usb) {
		KugouApplication.getContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, usb ? BatteryManager.BATTERY_PLUGGED_USB : 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The camera of the scanner sees a QR code of text: one NV21 preview frame. */
	public static void showQr(Object scanner, String text) throws Exception {
		Field managerField = scanner.getClass().getDeclaredField("cameraManager");
		managerField.setAccessible(true);
		Object manager = managerField.get(scanner);
		Field cameraField = manager.getClass().getDeclaredField("camera");
		cameraField.setAccessible(true);
		Camera camera = (Camera) cameraField.get(manager);
		int w = CameraManager.WIDTH, h = CameraManager.HEIGHT;
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				if (matrix.get(x, y)) {
					frame[(y + 40) * w + x + 120] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** Taps the launcher entry with this label. */
	public static void clickText(View root, String text) {
		ViewGroup entries = (ViewGroup) root;
		for (int i = 0; i < entries.getChildCount(); i++) {
			if (((TextView) entries.getChildAt(i)).getText().toString().equals(text)) {
				entries.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no entry " + text);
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
