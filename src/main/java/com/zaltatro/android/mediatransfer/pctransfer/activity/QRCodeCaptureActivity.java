package com.zaltatro.android.mediatransfer.pctransfer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateActivity;
import com.zaltatro.android.mediatransfer.aptransfer.fragment.WifiTransferRecAndSendFragment;
import com.zaltatro.android.mediatransfer.pctransfer.activity.camera.CameraManager;
import com.zaltatro.android.mediatransfer.pctransfer.view.ViewfinderView;
import com.zaltatro.common.useraccount.utils.StringEncoder;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.transfer.PcTransferManager;
import com.zaltatro.framework.transfer.PcTransferServer;

import org.json.JSONObject;

import java.util.EnumSet;

/**
 * The QR scanner. With extra flag 1 it reads another phone's code ({ssid, encrypt, ip, port,
 * hostname}), joins that phone's network, says hello and opens the song exchange. Without it, it
 * reads the computer's code ({ip, port}), connects to the computer and, once the link is up, opens
 * the receive screen. A code it cannot read, or a phone or computer it cannot reach, keeps it scanning.
 */
public class QRCodeCaptureActivity extends DelegateActivity {

	private CameraManager cameraManager;
	private CaptureHandler handler;
	private ViewfinderView viewfinderView;
	private int flag;
	private String type;
	/** Set once the exchange opens and takes the server on. */
	private volatile boolean joined;

	/** The answer to a computer's code: the link is up (receive screen) or the connect failed. */
	private final BroadcastReceiver wirelessReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (WIFI_CONNECT_SUCCESS.equals(intent.getAction())) {
				startActivity(new Intent(QRCodeCaptureActivity.this, TransferSongActivity.class));
				QRCodeCaptureActivity.this.setResult(RESULT_OK);
				finish();
			} else {
				connectFailed();
			}
		}
	};

	private static final String WIFI_CONNECT_SUCCESS = "com.zaltatro.android.mediatransfer.wifi_connect_success";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_capture_activity);
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle(R.string.qr_scan_title);
		getTitleDelegate().setMenuVisible(false);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		flag = getIntent().getIntExtra("flag", 0);
		type = getIntent().getStringExtra("type");
		if (flag != 1) {
			View help = findViewById(R.id.qr_help_link);
			help.setVisibility(View.VISIBLE);
			help.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(QRCodeCaptureActivity.this, WirelessHelpActivity.class));
				}
			});
			IntentFilter filter = new IntentFilter(WIFI_CONNECT_SUCCESS);
			filter.addAction("com.zaltatro.android.mediatransfer.wifi_connect_fail");
			registerReceiver(wirelessReceiver, filter, RECEIVER_NOT_EXPORTED);
		}
	}

	@Override
	protected void onDestroy() {
		if (flag != 1) {
			unregisterReceiver(wirelessReceiver);
		} else if (!joined) {
			// left without a phone joined: the server and Wi-Fi are let go, as the screen that opened this would
			PcTransferManager.getInstance().releaseServer();
			if ("wifi".equals(type)) {
				PcTransferManager.getInstance().setWifiEnabled(true);
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraManager = new CameraManager();
		try {
			cameraManager.openDriver(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
		} catch (Exception e) {
			Logger.d("QRCodeCapture", "camera: " + e);
			showToast(R.string.qr_camera_failed);
			finish();
			return;
		}
		handler = new CaptureHandler(this, EnumSet.of(BarcodeFormat.QR_CODE), "UTF-8", cameraManager);
	}

	@Override
	protected void onPause() {
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		cameraManager.closeDriver();
		super.onPause();
	}

	ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	Handler getHandler() {
		return handler;
	}

	void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	void handleDecode(Result result, Bitmap barcode) {
		final JSONObject code;
		try {
			code = new JSONObject(StringEncoder.decode(result.getText()));
			code.getString("ip");
			code.getInt("port");
		} catch (Exception e) {
			Logger.d("QRCodeCapture", "not a transfer code: " + result.getText());
			handler.sendEmptyMessage(R.id.restart_preview);
			return;
		}
		if (flag == 1) {
			joinPhone(code);
		} else {
			BackgroundServiceUtil.getPcTransferManager().startWireless(code.optString("ip"), code.optInt("port"));
		}
	}

	/** Joins the phone of the code on the work looper, then opens the exchange with it. */
	private void joinPhone(final JSONObject code) {
		new Handler(getWorkLooper()).post(new Runnable() {
			public void run() {
				PcTransferServer server = PcTransferManager.getInstance().getServer();
				server.connectWifi(code.optString("ssid"));
				server.setDestination(code.optString("ip"), code.optInt("port"), code.optString("hostname"));
				if (server.sendWirelessOpen()) {
					joined = true;
					Intent intent = new Intent(QRCodeCaptureActivity.this, WifiTransferRecAndSendFragment.class);
					intent.putExtra("type", type);
					startActivity(intent);
					finish();
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							connectFailed();
						}
					});
				}
			}
		});
	}

	/** A phone or computer the code names cannot be reached: the toast, and scanning goes on. */
	private void connectFailed() {
		showToast(R.string.qr_connect_failed);
		if (handler != null) {
			handler.sendEmptyMessage(R.id.restart_preview);
		}
	}
}
