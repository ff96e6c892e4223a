/*
 * Loads local songs off the UI thread, lets taps toggle their positions, and on send hands each
 * picked file to the shared Wi-Fi AP manager, recording its file id. The manager's state callbacks
 * build the send list: a started file becomes a row, done files raise the delivered count, and a
 * cancelled file's id is freed. Link callbacks rewrite the header with the peer's name and storage
 * size, and hotspot scans feed one adapter that each WifiListDialog reuses. Leaving through the
 * back key or the title's back asks first, and confirming releases the provider, as onDestroy also
 * does.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.dialog.base.BaseDialog.OnDialogClickListener;
import com.zaltatro.android.common.delegate.DelegateActivity;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.android.mediatransfer.aptransfer.dialog.MessageDialog;
import com.zaltatro.android.mediatransfer.aptransfer.dialog.WifiListDialog;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.statistics.source.SourceConstants;
import com.zaltatro.framework.transfer.AbstractWifiAp;
import com.zaltatro.framework.transfer.FileCallback;
import com.zaltatro.framework.transfer.StateCallback;
import com.zaltatro.framework.transfer.core.WifiApProvider;
import com.zaltatro.framework.transfer.link.model.DeviceInfo;
import com.zaltatro.framework.transfer.wifi.ApClient;
import com.zaltatro.framework.transfer.wifi.WifiScanItem;
import com.zaltatro.framework.transfer.wifi.share.ShareFile;
import com.zaltatro.framework.transfer.wifi.share.ShareFileInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Sender screen of a Wi-Fi AP song transfer, the twin of WifiTransferRecieverFragment: local songs
 * are chosen and sent to the peer, each sent file is a row with its state and a cancel button, and
 * another hotspot can be picked from WifiListDialog.
 */
public class WifiTransferSenderFragment extends DelegateActivity {

	/**
	 * Also cast to ApClient for scanning and joining, so the provider must return an ApClient here
	 * or the cast throws.
	 */
	private AbstractWifiAp transferManager;
	/**
	 * Replaced by the loaded list on the UI thread; selected positions are indexes into it.
	 */
	private ArrayList<LocalMusic> localSongs = new ArrayList<LocalMusic>();
	/**
	 * The same list object is given to localAdapter, so toggles show after notifyDataSetChanged.
	 */
	private final ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	/**
	 * File ids sent and not cancelled, also handed to localAdapter; stateCallback removes an id
	 * when its transfer is cancelled.
	 */
	private final HashSet<Long> sentIds = new HashSet<Long>();
	/**
	 * A set, so repeated done events for one tag count once, and dropping a row never lowers the
	 * count.
	 */
	private final HashSet<String> deliveredTags = new HashSet<String>();
	private LocalMusicAdapter localAdapter;
	private LocalMusicAdapter sendAdapter;
	/**
	 * One adapter for every dialog, so scan results land in the same place whichever dialog is
	 * open.
	 */
	private final WifiListAdapter wifiListAdapter = new WifiListAdapter();
	private TextView headerText;
	private TextView countText;
	private WifiListDialog wifiListDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_transfer_sender);
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle(R.string.wifi_send_title);
		getTitleDelegate().setMenuVisible(false);
		getTitleDelegate().setOnBackClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showExitDialog();
			}
		});
		transferManager = (AbstractWifiAp) WifiApProvider.obtain(this);
		headerText = (TextView) findViewById(R.id.wifi_share_connect_status);
		// The header starts from the intent's device name and size; a missing size extra is
		// formatted as zero.
		headerText.setText(getString(R.string.wifi_send_connect_tip, getIntent().getStringExtra("extra_device_name"),
				Formatter.formatFileSize(this, getIntent().getLongExtra("extra_device_size", 0))));
		countText = (TextView) findViewById(R.id.wifi_send_number);
		countText.setText(getString(R.string.wifi_send_number, 0));

		localAdapter = new LocalMusicAdapter(this, selectedPositions, sentIds);
		ListView localList = (ListView) findViewById(R.id.wifi_send_local_list);
		localList.setAdapter(localAdapter);
		localList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// remove(Object) returns false when the position was absent, so a tap toggles:
				// tapping row 3 twice adds 3, then removes it. Integer.valueOf picks that overload
				// over remove(int index).
				if (!selectedPositions.remove(Integer.valueOf(position))) {
					selectedPositions.add(position);
				}
				localAdapter.notifyDataSetChanged();
			}
		});
		// Empty until stateCallback adds a row per started file; each row's button goes to
		// actionClickListener.
		sendAdapter = new LocalMusicAdapter(this, new ArrayList<LocalMusic>(), actionClickListener);
		((ListView) findViewById(R.id.wifi_send_list)).setAdapter(sendAdapter);
		findViewById(R.id.wifi_send_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendSelected();
			}
		});
		findViewById(R.id.wifi_send_switch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showWifiList();
			}
		});

		transferManager.addStateCallback(stateCallback);
		transferManager.addCallback(linkListener);
		((ApClient) transferManager).setOnScanResultListener(new ApClient.OnScanResultListener() {
			public void onScanResult(List<WifiScanItem> scanResults) {
				wifiListAdapter.setItems(scanResults);
			}
		});
		// The song query runs on the work looper; only the swap of localSongs and the adapter's
		// list happens on the UI thread, so both change together.
		new Handler(getWorkLooper()).post(new Runnable() {
			public void run() {
				final ArrayList<LocalMusic> songs = LocalMusicDao.getAudioFromKGSongsSortedByTime();
				runOnUiThread(new Runnable() {
					public void run() {
						localSongs = songs;
						localAdapter.setMusicList(songs);
						localAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	private void sendSelected() {
		if (selectedPositions.isEmpty()) {
			showToast(R.string.wifi_send_none);
			return;
		}
		// Positions are indexes into localSongs; only files that startSharing accepts get their id
		// recorded, and the selection is cleared either way.
		for (int position : selectedPositions) {
			LocalMusic song = localSongs.get(position);
			if (transferManager.startSharing(new ShareFile(song.getFilePath()))) {
				sentIds.add(song.getFileId());
			}
		}
		selectedPositions.clear();
		localAdapter.notifyDataSetChanged();
	}

	/** Scans for hotspots, which fill the list as they are found, and joins the one picked. */
	private void showWifiList() {
		// The listener reads wifiListDialog, which this statement assigns, so it is set before any
		// hotspot can be picked.
		wifiListDialog = new WifiListDialog(this, wifiListAdapter, new WifiListDialog.WifiSelectListener() {
			public void onWifiSelected(WifiScanItem wifi) {
				wifiListDialog.dismiss();
				// This connecting text stays until onDeviceConnected writes the peer's name and
				// size.
				headerText.setText(getString(R.string.wifi_send_connecting, wifi.getScanResult().SSID));
				((ApClient) transferManager).connect(wifi.getScanResult().SSID);
			}
		});
		wifiListDialog.show();
		((ApClient) transferManager).startScan();
	}

	/**
	 * A new file gets a row; every change redraws the rows and the count of files delivered (rows
	 * deleted included); a cancelled file's song can be chosen again.
	 */
	private final StateCallback stateCallback = new StateCallback() {
		// Everything below runs on the UI thread, where the adapters and sets are also touched.
		public void onStateChanged(final ShareFileInfo info) {
			runOnUiThread(new Runnable() {
				public void run() {
					// A started file becomes a row: a LocalMusic of the transfer source with the
					// file's path, name and transfer tag, appended after the last row.
					if (info.getState() == ShareFileInfo.STATE_STARTED) {
						LocalMusic song = new LocalMusic(SourceConstants.TRANSFER_SOURCE);
						KGFile file = new KGFile();
						file.setFilePath(info.getFilePath());
						song.setKGFile(file);
						song.setDisplayName(info.getFileName());
						song.setTransferTag(info.getTransferTag());
						sendAdapter.addItem(sendAdapter.getCount(), song);
					}
					if (info.getState() == ShareFileInfo.STATE_DONE) {
						deliveredTags.add(info.getTransferTag());
					} else if (info.getState() == ShareFileInfo.STATE_CANCELLED) {
						// Every local song with the cancelled path has its id freed, so it can be
						// picked and sent again.
						for (LocalMusic song : localSongs) {
							if (song.getFilePath().equals(info.getFilePath())) {
								sentIds.remove(song.getFileId());
							}
						}
						localAdapter.notifyDataSetChanged();
					}
					// The count is recomputed after every change from the distinct done tags.
					countText.setText(getString(R.string.wifi_send_number, deliveredTags.size()));
					sendAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	private final FileCallback linkListener = new FileCallback() {
		public void onFileReceived(String path) {
		}

		public void onDeviceConnected(final DeviceInfo who) {
			runOnUiThread(new Runnable() {
				public void run() {
					headerText.setText(getString(R.string.wifi_send_connect_tip, who.getName(),
							Formatter.formatFileSize(mContext, who.getStorageSize())));
				}
			});
		}

		public void onDeviceDisconnected(DeviceInfo who) {
			runOnUiThread(new Runnable() {
				public void run() {
					headerText.setText(R.string.wifi_peer_left);
					showToast(R.string.wifi_peer_left);
				}
			});
		}
	};

	/** A row's button cancels a file that is queued or moving, and drops any other row. */
	private final View.OnClickListener actionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Queued (STARTED) or moving (RUNNING) files are cancelled through the manager and
			// keep their row; a later STATE_CANCELLED reaching stateCallback frees the song.
			ShareFileInfo info = (ShareFileInfo) v.getTag();
			if (info.getState() == ShareFileInfo.STATE_STARTED || info.getState() == ShareFileInfo.STATE_RUNNING) {
				transferManager.removeShareFile(new ShareFile(info.getFilePath()));
				return;
			}
			// Any other state drops the first row with the same transfer tag; deliveredTags is
			// untouched, so the count stays.
			for (int i = 0; i < sendAdapter.getCount(); i++) {
				if (info.getTransferTag().equals(sendAdapter.getItem(i).getTransferTag())) {
					sendAdapter.removeItem(i);
					break;
				}
			}
			sendAdapter.notifyDataSetChanged();
		}
	};

	private void showExitDialog() {
		MessageDialog dialog = new MessageDialog(this, new OnDialogClickListener() {
			// Confirming releases the provider before finishing; cancelling leaves everything
			// running.
			public void onPositiveClick(Bundle data) {
				WifiApProvider.release();
				finish();
			}

			public void onNegativeClick(Bundle data) {
			}
		});
		dialog.setCommonTitle(getString(R.string.wifi_exit_title));
		dialog.setMessage(getString(R.string.wifi_exit_message));
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is taken so that leaving always goes through the exit dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// linkListener is removed before the provider is released.
		transferManager.removeCallback(linkListener);
		WifiApProvider.release();
	}

	/** The peers' hotspots of the last scan, for WifiListDialog. */
	public static class WifiListAdapter extends BaseAdapter {

		private List<WifiScanItem> items = new ArrayList<WifiScanItem>();

		public void setItems(List<WifiScanItem> items) {
			// Keeps the caller's list itself, replacing the last scan's, and redraws.
			this.items = items;
			notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The root of simple_list_item_1 is a TextView, which is why the recycled view is cast to
		 * it to show the SSID.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			((TextView) convertView).setText(items.get(position).getScanResult().SSID);
			return convertView;
		}
	}
}
