/*
 * Entry screen for sending songs from a computer. One button opens the QR scanner, but only on
 * Wi-Fi, and the other opens the USB hint screen. Both are started for a result, so a RESULT_OK
 * reply closes this screen as well. A receiver for the app's USB-open broadcast also closes it, so
 * it does not stay behind once a USB session begins.
 */
package com.zaltatro.android.mediatransfer.pctransfer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateActivity;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.statistics.easytrace.TraceEvents;
import com.zaltatro.framework.statistics.easytrace.task.EventTraceTask;

/**
 * 电脑传歌入口：选择无线或USB连接
 * 
 */
public class PcSongTransferActivity extends DelegateActivity {

	/**
	 * Kept so that onDestroy unregisters the same instance that onCreate registered.
	 */
	private BroadcastReceiver usbOpenReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pc_transfer_start_activity);
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle(R.string.pc_transfer_title);
		getTitleDelegate().setMenuVisible(false);
		getTitleDelegate().setOnBackClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PcSongTransferActivity.this.finish();
			}
		});

		findViewById(R.id.btn_wireless).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BackgroundServiceUtil.trace(new EventTraceTask(PcSongTransferActivity.this,
						TraceEvents.CLICK_PC_TRANSFER_WIRELESS));
				// Only a network type of exactly "wifi" opens the scanner; any other value, null
				// included, shows the network-check toast instead.
				if ("wifi".equals(FileUtil.getNetworkType(getApplicationContext()))) {
					Intent intent = new Intent(PcSongTransferActivity.this, QRCodeCaptureActivity.class);
					// Request code 0 marks the scanner and 1 marks the USB screen;
					// onActivityResult tells the two apart by this code.
					startActivityForResult(intent, 0);
				} else
					showToast(R.string.network_checked_failed);
			}
		});

		findViewById(R.id.btn_wired).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BackgroundServiceUtil.trace(new EventTraceTask(PcSongTransferActivity.this,
						TraceEvents.CLICK_PC_TRANSFER_USB));
				Intent intent = new Intent(PcSongTransferActivity.this, USBTransferActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaltatro.android.mediatransfer.pctransfer_usb_open");
		usbOpenReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase("com.zaltatro.android.mediatransfer.pctransfer_usb_open"))
                {
					finish();
				}
			}
		};
		// Registered as not exported to other apps, so the custom action can only come from inside
		// the app; onDestroy undoes this registration.
		registerReceiver(usbOpenReceiver, filter, RECEIVER_NOT_EXPORTED);

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(usbOpenReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Either child returning RESULT_OK closes this screen too. Any other result leaves it open
		// for another choice, such as the USB screen's back button returning RESULT_CANCELED.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK)
				this.finish();
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK)
				this.finish();
		}
	}

}
