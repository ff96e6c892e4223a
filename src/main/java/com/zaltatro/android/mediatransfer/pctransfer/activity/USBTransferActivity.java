/*
 * USB hint screen that waits for a computer to open a USB session. onResume starts a 200 ms retry
 * loop (message 4) until the USB transfer call succeeds. Battery broadcasts report whether USB
 * power is present and arm a 15 s timeout (message 3). The USB-open broadcast cancels the timeout
 * and switches to TransferSongActivity after 1.5 s (message 2). Every pending message is dropped
 * in onDestroy.
 */
package com.zaltatro.android.mediatransfer.pctransfer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateActivity;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.statistics.easytrace.TraceEvents;
import com.zaltatro.framework.statistics.easytrace.task.EventTraceTask;

/**
 * USB传歌提示界面
 * 
 */
public class USBTransferActivity extends DelegateActivity {

	private TextView statusText;
	private View hintView;
	private BroadcastReceiver usbReceiver = null;
	private boolean usbReceivedFlag = false;
	private boolean alive = true;
	/**
	 * Set when the USB-open broadcast arrives. After that, battery broadcasts no longer change the
	 * status text or arm the timeout.
	 */
	private boolean connected = false;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				int progress = (Integer) msg.obj;
				// A value of 100 or more marks the notification as finished.
				BackgroundServiceUtil.showProgressNotification(progress, progress >= 100);
				break;
			case 2:
				// the user has left this screen in the meantime
				if (isFinishing()) {
					break;
				}
				BackgroundServiceUtil.trace(new EventTraceTask(USBTransferActivity.this,
						TraceEvents.PC_TRANSFER_USB_CONNECTED));
				System.out.println("TransferSongActivity---> CONNECT_VIA_USB_SUCESS");
				startActivity(new Intent(USBTransferActivity.this, TransferSongActivity.class));
				// RESULT_OK also closes PcSongTransferActivity, whose onActivityResult finishes on
				// OK for request code 1.
				setResult(RESULT_OK);
				USBTransferActivity.this.finish();
				break;
			case 3:
				// Reached 15 s after USB power was seen if no USB-open broadcast removed the
				// message first.
				statusText.setText(R.string.pc_connect_time_out);
				hintView.setVisibility(View.VISIBLE);
				break;
			case 4:
				// keep retrying until the USB transfer has started
				if (!BackgroundServiceUtil.transferViaUSB()) {

					// Retries every 200 ms; the chain ends at the first true return or when
					// onDestroy clears the queue.
					handler.sendEmptyMessageDelayed(4, 200);
				}
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pc_transfer_usb_hint_activity);
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle(R.string.usb_transfer);
		getTitleDelegate().setMenuVisible(false);
		getTitleDelegate().setOnBackClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				USBTransferActivity.this.finish();
			}
		});

		findViewById(R.id.usb_transfer_wifi_transfer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(USBTransferActivity.this, QRCodeCaptureActivity.class);
				startActivity(intent);
				// Also returns RESULT_OK, so the entry screen closes and the scanner is left on
				// its own.
				setResult(RESULT_OK);
				USBTransferActivity.this.finish();
			}
		});

		statusText = (TextView) findViewById(R.id.usb_transfer_status);
		hintView = findViewById(R.id.usb_transfer_timeout_text);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("com.zaltatro.android.mediatransfer.pctransfer_usb_open");

		usbReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED) && !connected) {
					int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

					if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {
						statusText.setText(R.string.waiting_for_connecting);

						// Each USB-powered battery broadcast before connection arms another
						// timeout; removeMessages(3) below clears all pending copies at once.
						handler.sendEmptyMessageDelayed(3, 15000);
					} else {
						statusText.setText(R.string.waiting_for_usb);
					}
				} else if (action.equalsIgnoreCase("com.zaltatro.android.mediatransfer.pctransfer_usb_open")) {
					handler.removeMessages(3);
					statusText.setText(R.string.usb_connecteed);
					// The 1.5 s delay keeps the connected text visible before the screen switch,
					// and case 2 skips the switch if the activity is already finishing.
					handler.sendEmptyMessageDelayed(2, 1500);
					connected = true;

				}
			}
		};
		registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume makes one immediate attempt and, if it fails, starts the delayed retry
		// chain.
		if (!BackgroundServiceUtil.transferViaUSB()) {

			handler.sendEmptyMessageDelayed(4, 200);
		}

	}

	@Override
	protected void onDestroy() {
		alive = false;
		// Drops pending retry, timeout and switch messages so none runs against a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(usbReceiver);
		super.onDestroy();
	}
}
