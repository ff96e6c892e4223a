/*
 * Receiving screen for songs sent from a computer. RefreshThread posts a poll every second to
 * PollHandler on a work looper, which fetches the current song list and passes it to uiHandler on
 * the main thread, which then refreshes the adapter. Broadcasts update the computer name, the
 * connection status and the success count, and they raise dialogs when the link drops or USB power
 * goes away. The running flag shared with the thread stops polling in onDestroy.
 */
package com.zaltatro.android.mediatransfer.pctransfer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.dialog.confirm.ConfirmDialog;
import com.zaltatro.android.common.delegate.DelegateActivity;
import com.zaltatro.android.mediatransfer.pctransfer.adapter.PcMusicAdapter;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.statistics.easytrace.task.PcTransferCountTask;

/**
 * 传歌接收界面
 * 
 */
public class TransferSongActivity extends DelegateActivity {

	/**
	 * Runs on the work looper, so the list fetch stays off the main thread. A null or empty result
	 * posts nothing, so the list keeps showing the last non-empty array.
	 */
	private class PollHandler extends Handler {
		PollHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				PcMusic[] list = BackgroundServiceUtil.getTransferingSongList();
				if (list != null && list.length > 0) {
					Message message = new Message();
					message.what = 1;
					message.obj = list;
					uiHandler.sendMessage(message);
				}
				break;
			}
		}
	}

	/**
	 * Posts one poll per second while running is true. After onDestroy clears the flag, the thread
	 * exits once its current sleep ends, so one more poll can still be posted.
	 */
	private class RefreshThread extends Thread {

		public void run() {
			while (running) {
				refreshHandler.sendEmptyMessage(1);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Button disconnectButton;
	private TextView statusText;
	private TextView pcNameText;
	private TextView successCountText;
	private PollHandler refreshHandler;
	private ConfirmDialog disconnectDialog;
	private PcMusicAdapter adapter;
	/**
	 * Volatile because RefreshThread reads it while onDestroy writes it on the main thread.
	 */
	private volatile boolean running = true;
	/**
	 * Limits the USB-unplugged dialog to a single showing per activity instance.
	 */
	private boolean usbDialogShown = false;
	/**
	 * Records that the link is gone, whether by the USB check or by the disconnect broadcast.
	 */
	private boolean disconnected = false;
	private ConfirmDialog breakDialog = null;

	/**
	 * Created while the activity is constructed, so it is bound to the main looper and may touch
	 * views; what 1 carries the PcMusic array from PollHandler.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				adapter.setMusics((PcMusic[]) msg.obj);
				adapter.notifyDataSetChanged();

				break;
			// Case 2 builds the same title as refreshView: a null or empty name gives the generic
			// title.
			case 2:
				String pcname = BackgroundServiceUtil.getPCName();
				if (TextUtils.isEmpty(pcname)) {
					pcNameText.setText("接收歌曲");
				} else {
					pcNameText.setText("接收" + pcname + "的歌曲");
				}
			}
		}

	};

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaltatro.android.mediatransfer.pc_info_update".equalsIgnoreCase(action)) {
				refreshView();

			} else if ("com.zaltatro.android.mediatransfer.transfer_success".equalsIgnoreCase(action)) {
				updateTransferSuccess();
			} else if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
				// The battery broadcast is sticky, so this branch also runs right after
				// registration. A missing plugged extra reads as 0.
				int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

				// AC power, wireless charging and no power at all count as a lost USB link, but
				// only while the transfer type is "USB".
				if (plugType != BatteryManager.BATTERY_PLUGGED_USB) {
					String transferType = BackgroundServiceUtil.getTransferType();

					if ("USB".equals(transferType)) {
						if (!usbDialogShown && !isFinishing()) {
							usbDialogShown = true;
							ConfirmDialog dialog = new ConfirmDialog(
									TransferSongActivity.this);
							dialog.setTitleText("提示");
							dialog.setMessageText("USB连接已断开");
							dialog.setOKBtnText("确定");
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									// However the dialog is dismissed, all transfer threads are
									// torn down and the screen closes.
									BackgroundServiceUtil.disConnectAllTransferThread(true);
									TransferSongActivity.this.finish();
								}
							});
							dialog.setCancelBtnVisibility(false);
							dialog.show();
							disconnected = true;
						}

					}
				}
			} else if (action.equals("com.zaltatro.android.action.disconnected")) {
				// breakDialog is built in onCreate before the receiver is registered. The
				// isShowing check keeps a repeated broadcast from showing it a second time.
				if (!breakDialog.isShowing())
					breakDialog.show();
				disconnected = true;
			} else if ("com.zaltatro.android.mediatransfer.pctransfer_usb_open".equals(action) && disconnected) {
				finish();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pc_transfer_activity);
		enableTitleDelegate();
		enableListDelegate(null);
		initDelegates();
		disconnected = false;
		adapter = new PcMusicAdapter(this);
		disconnectDialog = new ConfirmDialog(TransferSongActivity.this);
		disconnectDialog.setTitleText("提示");
		disconnectDialog.setCancelText("取消");
		disconnectDialog.setOKBtnText("断开连接");
		disconnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				disconnectDialog.dismiss();
			}
		});
		disconnectDialog.setOnOkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The count reports and the disconnect run on their own thread rather than the
				// main thread. The screen finishes right away without waiting for that thread.
				Thread closeThread = new Thread(new Runnable() {

					@Override
					public void run() {
						// First reports the receive count and then the success count, both read
						// before the disconnect call below.
						BackgroundServiceUtil.trace(new PcTransferCountTask(2, BackgroundServiceUtil.getTransferReceiverCount()));
						BackgroundServiceUtil.trace(new PcTransferCountTask(3, BackgroundServiceUtil.getTransferSuccessCount()));
						BackgroundServiceUtil.disConnectAllTransferThread(true);
						TransferSongActivity.this.finish();
					}
				});
				closeThread.start();
				TransferSongActivity.this.finish();
			}
		});
		// The handler must exist before RefreshThread starts at the end of onCreate, since the
		// thread posts to it at once.
		refreshHandler = new PollHandler(getWorkLooper());
		getTitleDelegate().setTitle("传歌");
		getTitleDelegate().setMenuVisible(false);
		getTitleDelegate().setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TransferSongActivity.this.finish();
			}
		});
		disconnectButton = (Button) findViewById(R.id.btn_disconnect);
		disconnectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Which warning the dialog shows depends on whether a song is being transferred at
				// the moment of the click.
				if (BackgroundServiceUtil.isTransferingSong())
					disconnectDialog.setMessageRes(R.string.cancel_transfering);
				else
					disconnectDialog.setMessageRes(R.string.cancel_transfering_confirm);
				disconnectDialog.show();

			}
		});

		statusText = (TextView) findViewById(R.id.pc_status);
		pcNameText = (TextView) findViewById(R.id.kgb_pc_title_text);
		successCountText = (TextView) findViewById(R.id.kgb_pc_music_title);
		// Must be built before refreshView runs below, because refreshView shows it when the
		// transfer state is 3.
		breakDialog = new ConfirmDialog(TransferSongActivity.this);
		breakDialog.setTitleText("提示");
		breakDialog.setMessageText("已与电脑断开连接");
		breakDialog.setOKBtnText("确定");
		breakDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				TransferSongActivity.this.finish();
			}
		});
		breakDialog.setCancelBtnVisibility(false);
		getListDelegate().setListAdapter(adapter);
		// Fills in the title, status, button and count before any broadcast arrives.
		refreshView();
		IntentFilter mfilter = new IntentFilter();
		mfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mfilter.addAction("com.zaltatro.android.mediatransfer.pc_info_update");
		mfilter.addAction("com.zaltatro.android.mediatransfer.transfer_success");
		mfilter.addAction("com.zaltatro.android.action.disconnected");
		mfilter.addAction("com.zaltatro.android.mediatransfer.pctransfer_usb_open");
		registerReceiver(stateReceiver, mfilter, RECEIVER_NOT_EXPORTED);
		RefreshThread refreshThread = new RefreshThread();
		refreshThread.start();
	}

	@Override
	protected void onDestroy() {
		// Ends the poll loop; the thread itself is not joined.
		running = false;
		super.onDestroy();
		unregisterReceiver(stateReceiver);
	}

	private void updateTransferSuccess() {
		int count = BackgroundServiceUtil.getTransferSuccessCount();
		// A count of 0 shows the no-songs text and a positive count is formatted into the success
		// string; a negative count leaves the previous text.
		if (count == 0) {
			successCountText.setText(R.string.no_transfer_song);
		} else if (count > 0) {
			successCountText.setText(String.format(getResources().getString(R.string.success_transfer_song), count));
		}
	}

	private void refreshView() {
		String pcname = BackgroundServiceUtil.getPCName();
		if (TextUtils.isEmpty(pcname)) {
			pcNameText.setText("接收歌曲");
		} else {
			pcNameText.setText("接收" + pcname + "的歌曲");
		}
		// State 3 wins over any transfer type: it shows the not-connected status and also raises
		// breakDialog further down.
		int state = BackgroundServiceUtil.getTransferState();
		String transferType = BackgroundServiceUtil.getTransferType();
		// state 3: connection to the computer was lost
		if (TextUtils.isEmpty(transferType) || state == 3) {
			statusText.setText("未连接");
		} else {
			statusText.setText(BackgroundServiceUtil.getTransferType() + "连接成功");
		}
		// Only the wireless type shows the disconnect button; USB, empty or any other type hides
		// it.
		if ("USB".equalsIgnoreCase(transferType)) {
			disconnectButton.setVisibility(View.GONE);
		} else if ("无线".equals(transferType)) {
			disconnectButton.setVisibility(View.VISIBLE);
		} else {
			disconnectButton.setVisibility(View.GONE);
		}
		updateTransferSuccess();
		if (state == 3) {
			if (!breakDialog.isShowing())
				breakDialog.show();
		}

	}
}
