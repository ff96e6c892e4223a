/*
 * Lets the user pick how to connect to a PC for song transfer: an SD-card install page or a
 * QR-code scan. onCreate reads the network type, gets the shared PcTransferServer and posts
 * message 0 so the port bind runs on the work looper. It also turns Wi-Fi on. Choosing either
 * option with the SD card mounted clears releaseOnDestroy, so the server outlives this screen.
 * Otherwise onDestroy releases the server and, if the saved network type was "wifi", turns Wi-Fi
 * back on.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateActivity;
import com.zaltatro.android.mediatransfer.pctransfer.activity.QRCodeCaptureActivity;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.transfer.PcTransferManager;
import com.zaltatro.framework.transfer.PcTransferServer;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.statistics.easytrace.TraceFunctions;
import com.zaltatro.framework.statistics.easytrace.task.ClickTraceTask;

import java.lang.ref.WeakReference;

public class WifiTransferSelectFragment extends DelegateActivity implements
		View.OnClickListener {
	private Button sdCardButton;
	private Button qrCodeButton;
	private PcTransferServer transferServer;

	private WeakActivityHandler handler;
	private String connectType;
	/**
	 * Cleared just before moving to the next screen, so that onDestroy does not release the server
	 * that screen still uses.
	 */
	private boolean releaseOnDestroy = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_pc_connect);

		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setMenuVisible(false);
		getTitleDelegate().setTitle(R.string.pc_connect);
		
		connectType = FileUtil.getNetworkType(this);
		transferServer = PcTransferManager.getInstance().getServer();
		// The bind runs on the looper from getWorkLooper, through the handler, rather than inline
		// in onCreate.
		handler = new WeakActivityHandler(getWorkLooper(), this);
		handler.sendEmptyMessage(0);

		transferServer.getWifiManager().setWifiEnabled(true);
		
		initViews();
	}

	private void initViews() {
		sdCardButton = (Button) findViewById(R.id.wifi_install_sdcard);
		qrCodeButton = (Button) findViewById(R.id.wifi_qr_code_scan);

		sdCardButton.setOnClickListener(this);
		qrCodeButton.setOnClickListener(this);
	}

	/**
	 * Holds the activity weakly, so a pending message does not keep it alive; messages arriving
	 * after the activity is gone or finishing are dropped.
	 */
	static class WeakActivityHandler extends Handler {
		private final WeakReference<WifiTransferSelectFragment> activityRef;

		public WeakActivityHandler(Looper looper,
				WifiTransferSelectFragment activity) {
			super(looper);
			activityRef = new WeakReference<WifiTransferSelectFragment>(activity);
		}

		public void handleMessage(Message msg) {
			WifiTransferSelectFragment activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 0:
				activity.bindAvailablePort();
				break;
			default:
				break;
			}
		}
	}

	private void bindAvailablePort() {
		// The bind result is only logged; nothing here reacts to a failure.
		boolean isSuccess = transferServer.bindAvailablePort();
		Logger.d("TIMON", "是否开启" +isSuccess);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wifi_install_sdcard:
			if (FileUtil.isSDCardMounted()) {
				releaseOnDestroy = false;
				Intent intent = new Intent(this,
						WifiTransferMainFragment1.class);
				startActivity(intent);
				finish();
			} else {
				// Both options require a mounted SD card; without one, this screen stays open and
				// releaseOnDestroy remains true.
				showToast("SD卡未挂载,暂不能用传歌功能");
			}
			break;
		case R.id.wifi_qr_code_scan:
			BackgroundServiceUtil.trace(new ClickTraceTask(getApplicationContext(), TraceFunctions.PC_QR_CODE_SCAN));
			if (FileUtil.isSDCardMounted()) {
				releaseOnDestroy = false;
				Intent intent = new Intent(getApplicationContext(), QRCodeCaptureActivity.class);
				// The scan screen receives flag 1 and the network type read in onCreate.
				intent.putExtra("flag", 1);
				intent.putExtra("type", connectType);
				startActivity(intent);
				finish();
			} else {
				showToast("SD卡未挂载,暂不能用传歌功能");
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (releaseOnDestroy) {
			PcTransferManager.getInstance().releaseServer();
			if ("wifi".equals(connectType)) {
				PcTransferManager.getInstance().setWifiEnabled(true);
			}
		}
	}

}
