/*
 * Screen that lets the user pick local songs and send them over Bluetooth. onCreate posts a load
 * to a handler on the work looper, which reads songs sorted by time and then signals the UI
 * handler. The UI handler builds the BluetoothMusicAdapter and shows the count. The selection
 * lives in SelectionHelper, called statically. Row clicks, each row's checkbox (through this
 * class's onClick), the select-all box and its label all change it and then rewrite the count
 * text. The send layout builds file URIs for the selected positions on a new thread and starts a
 * matching Bluetooth activity with ACTION_SEND_MULTIPLE.
 */
package com.zaltatro.android.mediatransfer.bluetooth;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.selection.SelectionHelper;
import com.zaltatro.android.common.delegate.DelegateActivity;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.framework.database.LocalMusicDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BlueToothTransferFragment extends DelegateActivity implements
		View.OnClickListener {

	/**
	 * Replaced by the loader on the work looper. The main thread reads it only once msgMusicLoaded
	 * arrives.
	 */
	private ArrayList<LocalMusic> musicList;
	private BluetoothMusicAdapter musicAdapter;
	private TextView countText;
	private CheckBox selectAllBox;
	private TextView selectAllLabel;
	private LinearLayout sendLayout;
	private ListView listView;

	private boolean loading = false;
	private LoadMusicHandler loadHandler;

	private final int msgMusicLoaded = 1;
	private final int msgToastFail = 2;
	/**
	 * Created without a looper, so it handles messages on the thread that builds the activity.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgMusicLoaded:
				// A new adapter on each load, and the count text starts with 0 selected.
				musicAdapter = new BluetoothMusicAdapter(
						BlueToothTransferFragment.this, musicList,
						BlueToothTransferFragment.this);
				listView.setAdapter(musicAdapter);
				countText.setText(getString(
						R.string.bluetooth_count,
						musicList.size(), 0));
				break;
			case msgToastFail:
				showToast(R.string.bluetooth_none_selected);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_transfer);
		musicList = new ArrayList<LocalMusic>();
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle("蓝牙传歌");
		this.getTitleDelegate().setMenuVisible(false);
		countText = (TextView) findViewById(R.id.nav_count);

		initViews();
		listView = (ListView) findViewById(android.R.id.list);
		// The row's checkbox is read before it is toggled, so a checked box means this click
		// unselects. Unselecting unchecks select-all. Selecting checks select-all once the
		// selected ids reach the row count, and that check fires its change listener, which
		// reselects every row. The id here comes from the adapter's getItemId, the song's local
		// id.
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				CheckBox checkBox = (CheckBox) v
						.findViewById(R.id.audio_list_item_checkbox);
				if (checkBox.isChecked()) {
					SelectionHelper.unselect(position, Long.valueOf(id));
					if (selectAllBox != null)
						selectAllBox.setChecked(false);
				} else {
					SelectionHelper.select(position, Long.valueOf(id));
					long[] audioIds = SelectionHelper.getSelectedIds();
					if ((audioIds != null) && (musicAdapter != null)
							&& (audioIds.length >= musicAdapter.getCount())) {
						selectAllBox.setChecked(true);
					}
				}
				checkBox.toggle();
				countText.setText(getString(
						R.string.bluetooth_count,
						musicAdapter.getCount(), SelectionHelper.getSelectedCount()));
			}
		};
		listView.setOnItemClickListener(itemClickListener);
		listView.setDivider(null);

		// The load runs off the main thread. Message 0 is the only one LoadMusicHandler acts on.
		loadHandler = new LoadMusicHandler(getWorkLooper());
		loadHandler.sendEmptyMessage(0);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	private void initViews() {
		selectAllBox = (CheckBox) findViewById(R.id.selectAllBox);

		// Fires on every change of the box, including setChecked from a row click. Checking
		// replaces the selection with all rows. Unchecking leaves the selection alone and only
		// refreshes the list and the count.
		selectAllBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (musicAdapter != null) {
							if (isChecked) {
								SelectionHelper.clearSelection();
								SelectionHelper.selectAll(musicAdapter.getAllPositions(),
										musicAdapter.getAllIds());
							}
							musicAdapter.notifyDataSetChanged();
							countText.setText(getString(
									R.string.bluetooth_count,
									musicAdapter.getCount(), SelectionHelper.getSelectedCount()));
						}
					}
				});

		selectAllBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click runs after the box has toggled, so an unchecked box here means the
				// user cleared select-all. Before the songs have loaded there is nothing to clear.
				if (!selectAllBox.isChecked() && musicAdapter != null) {
					SelectionHelper.clearSelection();
					musicAdapter.notifyDataSetChanged();
					countText.setText(getString(
							R.string.bluetooth_count,
							musicAdapter.getCount(), SelectionHelper.getSelectedCount()));
				}

			}
		});
		// The label toggles the box itself. The selection is cleared first and filled only if the
		// box was unchecked, so the box and the selection flip together.
		selectAllLabel = (TextView) findViewById(R.id.selectAllLabel);
		selectAllLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the songs have loaded there is nothing to select.
				if (musicAdapter == null) {
					return;
				}
				SelectionHelper.clearSelection();
				if (!selectAllBox.isChecked()) {
					SelectionHelper.selectAll(musicAdapter.getAllPositions(),
							musicAdapter.getAllIds());
				}
				selectAllBox.toggle();
				musicAdapter.notifyDataSetChanged();
				countText.setText(getString(
						R.string.bluetooth_count,
						musicAdapter.getCount(), SelectionHelper.getSelectedCount()));
			}
		});
		sendLayout = (LinearLayout) findViewById(R.id.selectAllLayout);
		sendLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSelectedMusic();
			}
		});
	}

	/**
	 * Clicks on row checkboxes arrive here after the box has toggled, so its new state decides
	 * whether to select or unselect. The position is the tag that BluetoothMusicAdapter sets on
	 * each bind.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof CheckBox) {
			int position = ((Integer) v.getTag()).intValue();
			long id = musicAdapter.getItem(position).getLocalId();
			CheckBox cb = (CheckBox) v;
			if (cb.isChecked()) {
				SelectionHelper.select(position, Long.valueOf(id));
			} else {
				SelectionHelper.unselect(position, Long.valueOf(id));
			}
			countText.setText(getString(R.string.bluetooth_count,
					musicAdapter.getCount(), SelectionHelper.getSelectedCount()));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The selection is held outside this screen, so it is cleared here rather than carried
		// into the next use.
		SelectionHelper.clearSelection();
	}

	protected void onSkinBgChanged() {
	}

	@Override
	protected void onSkinColorChanged() {
		super.onSkinColorChanged();
	}

	private class LoadMusicHandler extends Handler {
		public LoadMusicHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The dao call runs on the work looper, and the UI handler is told only after
				// musicList has been replaced.
				musicList = LocalMusicDao.getAudioFromKGSongsSortedByTime();
				uiHandler.sendEmptyMessage(msgMusicLoaded);
				break;
				default:
				break;
			}
		}
	}

	// 蓝牙分享歌曲
	private void shareSelectedMusic() {
		// 在子线程中组装 uri 列表并启动蓝牙分享
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				final ArrayList<Uri> uris = new ArrayList<Uri>();
				// The positions are read when the thread runs, so they reflect the selection at
				// that moment. An empty selection yields no URIs and a toast posted through the UI
				// handler.
				int[] positions = SelectionHelper.getSelectedPositions();
				for (final int position : positions) {
					File file = new File(musicAdapter.getItem(position).getFilePath());
					uris.add(Uri.fromFile(file));
				}
				if (uris.isEmpty()) {
					uiHandler.sendEmptyMessage(msgToastFail);
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.setType("*/*");
					List<ResolveInfo> bluetoothAppList = getPackageManager()
							.queryIntentActivities(intent,
									PackageManager.MATCH_DEFAULT_ONLY);
					if (bluetoothAppList != null && bluetoothAppList.size() > 0) {
						for (ResolveInfo bluetoothApp : bluetoothAppList) {
							String packageName = bluetoothApp.activityInfo.packageName;
							// Only activities from the two listed Bluetooth packages are started.
							// The same intent gets each match's class in turn, so if both packages
							// match, both are started.
							if (packageName != null
									&& ("com.android.bluetooth"
											.equals(packageName) || "com.mediatek.bluetooth"
											.equals(packageName))) {
								intent.setClassName(
										packageName,
										bluetoothApp.activityInfo.name);
								intent.putExtra(Intent.EXTRA_STREAM, uris);
								startActivity(intent);
							}
						}
					}
				}

			}
		});
		thread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed so it opens nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
