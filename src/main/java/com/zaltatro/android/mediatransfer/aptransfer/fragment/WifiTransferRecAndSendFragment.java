/*
 * Runs a screen that moves songs between the phone and a connected PC through a shared transfer
 * server. One tab lists local songs for the user to pick and queue, and the other lists queued and
 * incoming items with their live status. Slow work (loading songs from the database, releasing the
 * server, cancelling a file) goes to WorkHandler on a work looper. UiHandler switches the state
 * panels, refreshes both adapters and finishes the screen. The server calls back into the
 * MusicListCallback methods, which keep the sent and received tallies and totalBytes and post list
 * changes to the UI thread. onCreate must build the views and listeners before the first load
 * message is sent.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.dialog.confirm.ConfirmDialog;
import com.zaltatro.android.common.delegate.DelegateActivity;
import com.zaltatro.android.common.delegate.TitleDelegate;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.common.filemanager.service.helper.FileServiceHelper;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.widget.TabPageIndicator;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.transfer.PcMusicCallbacks;
import com.zaltatro.framework.transfer.PcTransferManager;
import com.zaltatro.framework.transfer.PcTransferServer;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.statistics.easytrace.TraceEvents;
import com.zaltatro.framework.statistics.easytrace.task.CountTraceTask;
import com.zaltatro.framework.statistics.easytrace.task.EventTraceTask;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Its fields are shared by the work thread, the UI thread and the server callbacks, so changes to
 * the lists the adapters show are posted to the UI thread.
 */
public class WifiTransferRecAndSendFragment extends DelegateActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, TabPageIndicator.OnTabSelectedListener,
		PcMusicCallbacks.MusicListCallback {

	/**
	 * 工作线程消息Handler
	 */
	private WorkHandler workHandler;
	/**
	 * 工作线程消息处理
	 */
	static class WorkHandler extends Handler {
		/**
		 * The weak reference lets the activity be collected while messages still wait in the
		 * queue.
		 */
		private final WeakReference<WifiTransferRecAndSendFragment> activityRef;

		/**
		 * The looper comes from the caller (getWorkLooper in onCreate), so handleMessage runs off
		 * the UI thread.
		 */
		public WorkHandler(Looper looper, WifiTransferRecAndSendFragment activity) {
			super(looper);
			this.activityRef = new WeakReference<WifiTransferRecAndSendFragment>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WifiTransferRecAndSendFragment activity = this.activityRef.get();
			// Messages that arrive after the screen starts finishing are dropped, so a late load
			// or cancel never touches views that are being torn down.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			// 从数据库获取所有歌曲
			case 0:
				// The list loaded here is only the source for the title sort; it is replaced at
				// the end of this case.
				activity.localMusics = LocalMusicDao
						.getAudioFromKGSongsSortedByTime();
				LocalMusic[] songs = new LocalMusic[activity.localMusics.size()];
				activity.localMusics.toArray(songs);
				// Songs are re-sorted by title on the work thread; songs without a title come after
				// the titled ones, in the order they had.
				Arrays.sort(songs, new Comparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareByTitle((LocalMusic) lhs, (LocalMusic) rhs);
					}

					public int compareByTitle(LocalMusic lhs, LocalMusic rhs) {
						if (lhs.getKGFile().getTitle() == null
								|| rhs.getKGFile().getTitle() == null) {
							// Worked example: an untitled lhs against a titled rhs gives 1 - 0 =
							// 1, so lhs sorts later. Two untitled songs give 1 - 1 = 0, so they
							// count as equal.
							return (lhs.getKGFile().getTitle() == null ? 1 : 0)
									- (rhs.getKGFile().getTitle() == null ? 1 : 0);
						}
						// String.compareTo compares UTF-16 code units and is case-sensitive, so
						// "Zebra" sorts before "apple".
						return lhs.getKGFile().getTitle()
								.compareTo(rhs.getKGFile().getTitle());
					}
				});

				// Arrays.asList wraps the same sorted array the adapter receives, so a row index
				// in the adapter is also an index into localMusics. The list is fixed-size, and
				// add or remove on it would throw.
				activity.localMusics = Arrays.asList(songs);

				// Adapter and ListView changes must happen on the UI thread, so they are posted
				// there.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.localAdapter.setMusics(songs);
						activity.localListView.setAdapter(activity.localAdapter);
						activity.localAdapter.notifyDataSetChanged();
					}
				});
				break;
			// 断开连接
			case 1:
				// The server is released on the work thread. Message 6 then finishes the screen on
				// the UI thread without the disconnect toast.
				activity.transferServer.release();
				activity.uiHandler.sendEmptyMessage(6);
				break;
			// 取消发送
			case 2:
				// msg.obj is the PcMusic passed by MusicActionListener.onSend.
				final PcMusic pcMusic = (PcMusic) msg.obj;
				activity.transferServer.cancelFile(pcMusic);
				// The list the adapter shows, and sentIds, change on the UI thread only.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.pcMusics.remove(pcMusic);

						// A cancelled file leaves sentIds so it can be selected again, unless its
						// status is 7; for that status onStatusChanged removes the id instead.
						Iterator<Long> iter = activity.sentIds.iterator();
						while (iter.hasNext()) {
							long id = iter.next();
							if (id == pcMusic.songId && pcMusic.status != 7) {
								iter.remove();
							}
						}
					}
				});
				// The runnable above and this message both go to the main looper's queue, and the
				// runnable is queued first. So the row is removed before message 5 refreshes the
				// adapters and dismisses the dialog that onSend showed.
				activity.uiHandler.obtainMessage(5, msg.obj).sendToTarget();
				break;
			default:
				break;
			}
		}
	}

	private UiHandler uiHandler;
	
	/**
	 * ui线程Handler
	 */
	static class UiHandler extends Handler {
		private final WeakReference<WifiTransferRecAndSendFragment> activityRef;

		/**
		 * With no looper given, the handler binds to the constructing thread's looper. onCreate
		 * builds it there, which makes it the UI thread.
		 */
		public UiHandler(WifiTransferRecAndSendFragment activity) {
			this.activityRef = new WeakReference<WifiTransferRecAndSendFragment>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WifiTransferRecAndSendFragment activity = this.activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {

			// 显示空闲状态View
			case 1:
				activity.showIdleState();
				break;
			// 提示连接断开并且finish activity
			case 2:
				activity.showToast("您已断开连接");
				activity.finish();
				break;
			// 显示传输状态View
			case 3:
				activity.showProgressState();
				break;
			// 显示传输完成View
			case 4:
				activity.showCompleteState();
				break;
			// Redraws both lists after a cancel, for example after sentIds changed so local rows
			// can be picked again, and closes the progress dialog.
			case 5:
				activity.transferAdapter.notifyDataSetChanged();
				activity.localAdapter.notifyDataSetChanged();
				activity.dismissProgressDialog();
				break;
			// Sent by the work handler after the server is released, for exits the user asked for.
			case 6:
				activity.finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 本地歌曲数据
	 */
	private List<LocalMusic> localMusics;
	/**
	 * 传输列表中的歌曲数据
	 */
	private ArrayList<PcMusic> pcMusics;
	/**
	 * 本地歌曲Adapter
	 */
	private LocalMusicAdapter localAdapter;
	/**
	 * 发送的歌曲和接收的歌曲Adapter
	 */
	private PcMusicSendAdapter transferAdapter;
	/**
	 * 本地歌曲ListView
	 */
	private ListView localListView;
	/**
	 * 手机传输到PC端界面和PC传输到手机界面ListView
	 */
	private ListView transferListView;
	/**
	 * ListView Header View
	 */
	private View headerView;
	/**
	 * 本地歌曲面板
	 */
	private RelativeLayout localPanel;
	/**
	 * 已发送的歌曲
	 */
	private Hashtable<Integer, PcMusic> sentMusics;
	/**
	 * 已接收的歌曲
	 */
	private Hashtable<Integer, PcMusic> receivedMusics;
	/**
	 * 待机面板
	 */
	private View idleView;
	/**
	 * 连接面板
	 */
	private View connectingView;
	/**
	 * 进度面板
	 */
	private View progressView;
	/**
	 * 完成面板
	 */
	private View completeView;

	/**
	 * 已加入传输列表的歌曲文件id
	 */
	private HashSet<Long> sentIds;
	/**
	 * 存储ListView中选中歌曲的position;
	 */
	private ArrayList<Integer> selectedPositions;
	/**
	 * 头部布局中选择的歌曲数TextView
	 */
	private TextView selectedCountText;
	/**
	 * 头部布局中选择全部选择CheckBox
	 */
	private CheckBox selectAllBox;
	/**
	 * 底部发送Button
	 */
	private Button sendButton;
	/**
	 * Tab 0 shows the local list and tab 1 the transfer list, in the order the tab titles are
	 * added in initViews.
	 */
	private TabPageIndicator tabIndicator;
	/**
	 * 是否完成
	 */
	private boolean transferComplete;
	/**
	 * 传输Server
	 */
	private PcTransferServer transferServer;

	/**
	 * 总数传字节长度
	 */
	private long totalBytes;
	/**
	 * 用于判断是否是断开连接
	 */
	private boolean disconnected;

	/**
	 * Given to the transfer adapter so its rows can cancel an item (onSend) or toggle its playback
	 * (onPlay).
	 */
	private MusicActionListener musicActionListener;

	/**
	 * Taken from the launching intent's "type" extra. Only the value "wifi" makes onDestroy turn
	 * Wi-Fi back on.
	 */
	private String transferType;
	
	private PowerManager powerManager = null;
	/**
	 * A full wake lock keeps the screen on. It is acquired in onResume and released in onPause, so
	 * it is held only while the screen is in the foreground.
	 */
	private PowerManager.WakeLock wakeLock = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_transfer_rec_send);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	    wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setMenuVisible(false);
		getTitleDelegate().setTitle(R.string.wifi_rec_send_title);
		
		initTitleDelegate();
		// The server comes from the shared manager. Registering this activity as its listener
		// routes status, progress, disconnect and finish events to the callbacks below.
		this.transferServer = PcTransferManager.getInstance().getServer();
		
		this.transferServer.setEventListener(this);
		
		// The handlers must exist before the load message at the end of this method and before any
		// server callback uses uiHandler.
		this.workHandler = new WorkHandler(getWorkLooper(), this);
		this.uiHandler = new UiHandler(this);
		this.selectedPositions = new ArrayList<Integer>();
		this.pcMusics = new ArrayList<PcMusic>();
		this.sentIds = new HashSet<Long>();
		this.sentMusics = new Hashtable<Integer, PcMusic>();
		this.receivedMusics = new Hashtable<Integer, PcMusic>();
		transferType = getIntent().getStringExtra("type");

		// findStateViews runs before showIdleState and refreshTitleInfo, which use the panels.
		// initMusicActionListener runs before initViews, which hands the listener to the transfer
		// adapter.
		findStateViews();
		initMusicActionListener();
		initViews();
		showIdleState();
		showLocalList();
		refreshTitleInfo();
		// Starts the song load on the work thread. Until that finishes, the local list shows no
		// rows.
		this.workHandler.sendEmptyMessage(0);
	}
	
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}




	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}




	private void initMusicActionListener() {
		// onSend only shows the progress dialog and queues cancel message 2. The work handler then
		// cancels the file, and message 5 closes the dialog.
		this.musicActionListener = new MusicActionListener() {

			@Override
			public void onSend(PcMusic pcMusic) {
				 showProgressDialog();
				 workHandler.obtainMessage(2, pcMusic).sendToTarget();
			}

			@Override
			public void onPlay(PcMusic pcMusic, int position) {
				// Playback toggles per row. If row 2 is playing and row 2 is tapped again, the
				// queue is cleared and nothing stays selected. Tapping row 3 instead clears the
				// queue, plays row 3's song alone and selects row 3.
				int oldPos = transferAdapter.getSelectedPosition();
				PlaybackServiceUtil.removeAllTrack();
				transferAdapter.setSelectedPosition(-1);
				if (oldPos != position) {
					
					
					// A transfer row is mapped to its local song through localSongId, then to the
					// stored file through that song's fileId. If no file is found, nothing plays
					// but the row is still marked selected.
					LocalMusic localMusic = LocalMusicDao.getyLocalMusicById(pcMusics.get(position).localSongId);
					KGFile songFile = FileServiceHelper.getFileById(localMusic.getFileId());
					if (songFile != null) {
						KGFile[] files = {songFile};
						PlaybackServiceUtil.playAll(
								WifiTransferRecAndSendFragment.this, files, 0,
								-1L);
						BackgroundServiceUtil.trace(new EventTraceTask(
								getApplicationContext(),
								TraceEvents.PLAY_TRANSFER_SONG));
					}
					transferAdapter.setSelectedPosition(position);
				}
				transferAdapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The server is released on a new thread so destroy does not wait on it. Wi-Fi is turned
		// back on only when the screen was started with type "wifi".
		new Thread(new Runnable() {

			@Override
			public void run() {
				PcTransferManager.getInstance().releaseServer();
				if ("wifi".equals(transferType)) {
					PcTransferManager.getInstance().setWifiEnabled(true);
				}
			}
			
		}).start();
	}

	private void initTitleDelegate() {
		getTitleDelegate().setOnBackClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After a disconnect or a finished transfer, back leaves at once. Otherwise the
				// user must confirm, because leaving ends the transfer.
				if (disconnected || transferComplete) {
					workHandler.sendEmptyMessage(1);
				} else {
					confirmExit();
				}
			}
		});
	}

	private void confirmExit() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitleText("提示");
		dialog.setMessageText("确定离开？离开将终止传输歌曲。");
		dialog.setOKBtnText("确定");
		dialog.setCancelText("取消");
		dialog.setOnOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming sends the same release message as a direct exit, and the work handler
				// then finishes the screen.
				workHandler.sendEmptyMessage(1);
				dialog.dismiss();
				BackgroundServiceUtil.trace(new EventTraceTask(
						getApplicationContext(), TraceEvents.CANCEL_TRANSFER));
			}
		});
		dialog.show();
	}

	/**
	 * Fills the phone model and the server's destination model into the idle and connecting
	 * panels. It runs once in onCreate, so later changes on the server are not shown.
	 */
	private void refreshTitleInfo() {
		((TextView) idleView.findViewById(R.id.phone_model))
				.setText(FileUtil.getPhoneModel());
		((TextView) idleView.findViewById(R.id.pc_ip)).setText(this.transferServer
				.getDestModel());

		((TextView) connectingView.findViewById(R.id.phone_model))
				.setText(FileUtil.getPhoneModel());
		((TextView) connectingView.findViewById(R.id.pc_ip)).setText(this.transferServer
				.getDestModel());
	}

	private void initViews() {
		this.tabIndicator = ((TabPageIndicator) findViewById(R.id.pager_indicator));
		ArrayList<Integer> lists = new ArrayList<Integer>();
		lists.add(R.string.wifi_tab_local);
		lists.add(R.string.wifi_tab_transfer);
		this.tabIndicator.setTabArrays(lists);
		this.tabIndicator.setOnTabSelectedListener(this);

		this.localListView = ((ListView) findViewById(R.id.local_list));
		this.transferListView = ((ListView) findViewById(R.id.transfer_list));
		this.localPanel = ((RelativeLayout) findViewById(R.id.local_panel));

		this.sendButton = ((Button) findViewById(R.id.send_btn));
		this.sendButton.setOnClickListener(this);

		this.headerView = createHeaderView();
		// The header is added before setAdapter and cannot be selected. Because of it, list
		// positions in onItemClick are shifted by the header count.
		this.localListView.addHeaderView(this.headerView, null, false);
		this.transferAdapter = new PcMusicSendAdapter(this,
				this.musicActionListener);
		this.localAdapter = new LocalMusicAdapter(this, selectedPositions,
				sentIds);
		this.localListView.setAdapter(this.localAdapter);
		this.transferListView.setAdapter(this.transferAdapter);
		this.localListView.setOnItemClickListener(this);

		// Send starts disabled and is enabled once a row is selected.
		setSendEnabled(false);
	}

	private void findStateViews() {
		this.idleView = findViewById(R.id.idle_state_panel);

		this.connectingView = findViewById(R.id.connecting_state_panel);

		this.progressView = findViewById(R.id.progress_state_panel);

		this.completeView = findViewById(R.id.complete_state_panel);
	}

	/**
	 * Exactly one of the four state panels is visible in each show method.
	 */
	private void showIdleState() {
		this.idleView.setVisibility(View.VISIBLE);
		this.connectingView.setVisibility(View.GONE);
		this.progressView.setVisibility(View.GONE);
		this.completeView.setVisibility(View.GONE);
	}

	private void showProgressState() {
		// Clearing the flag makes back ask for confirmation again while a new transfer runs.
		this.transferComplete = false;
		this.idleView.setVisibility(View.GONE);
		this.connectingView.setVisibility(View.GONE);
		this.progressView.setVisibility(View.VISIBLE);
		this.completeView.setVisibility(View.GONE);
		((TextView) progressView.findViewById(R.id.send_count))
				.setText(""+sentMusics.size());
		((TextView) progressView.findViewById(R.id.received_count))
				.setText(""+receivedMusics.size());
	}

	private void showCompleteState() {
		// Setting the flag lets back and the title back button leave without confirmation.
		this.transferComplete = true;
		this.idleView.setVisibility(View.GONE);
		this.connectingView.setVisibility(View.GONE);
		this.progressView.setVisibility(View.GONE);
		this.completeView.setVisibility(View.VISIBLE);
		((TextView) completeView.findViewById(R.id.send_count))
				.setText(""+sentMusics.size());
		((TextView) completeView.findViewById(R.id.received_count))
				.setText(""+receivedMusics.size());
		((TextView) completeView.findViewById(R.id.hint))
				.setText("传歌已完成，节省流量" + formatSize(totalBytes));
		BackgroundServiceUtil.trace(new CountTraceTask("" + sentMusics.size(), null, TraceEvents.TRANSFER_FINISHED));
	}

	private View createHeaderView() {
		View header = LayoutInflater.from(this).inflate(R.layout.wifi_transfer_local_header, null);
		this.selectedCountText = ((TextView) header
				.findViewById(R.id.tv_selected_count));
		this.selectedCountText.setText("已选0首");

		this.selectAllBox = ((CheckBox) header.findViewById(R.id.cb_selected));
		// Checking the box selects every row whose file id is not yet in sentIds, and unchecking
		// it clears the selection. It reads localMusics by adapter position, so both must have the
		// same length and order.
		this.selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				selectedPositions.clear();
				if(isChecked) {
					for (int i = 0; i < localAdapter.getCount(); i++) {
						if (!sentIds.contains(localMusics.get(i).getFileId())) {
							selectedPositions.add(i);
						}
					}
				}
				
				setSendEnabled(isChecked);
				updateSelectedCount(selectedPositions.size());
				localAdapter.notifyDataSetChanged();
			}
		});

		return header;
	}

	private void updateSelectedCount(int number) {
		this.selectedCountText.setText("已选" + number + "首");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_btn:
			sendSelectedMusics();
			break;

		case R.id.cb_selected:
			onSelectAllClick();
			break;
		}
	}

	/**
	 * Positions are sorted so songs are queued in list order; for example, a selection [5, 1, 3]
	 * is sent as rows 1, 3, 5. Their file ids go into sentIds, so select-all skips them
	 * afterwards.
	 */
	private void sendSelectedMusics() {
		if (selectedPositions.size() > 0) {
			ArrayList<LocalMusic> selectMusics = new ArrayList<LocalMusic>();
			Collections.sort(selectedPositions);
			BackgroundServiceUtil.trace(new CountTraceTask(""
					+ selectedPositions.size(), null, TraceEvents.SEND_SONGS));
			for (int i = 0; i < selectedPositions.size(); i++) {
				int position = selectedPositions.get(i);
				selectMusics.add(localMusics.get(position));
				sentIds.add(localMusics.get(position).getFileId());
			}
			// The server turns the files into PcMusic entries. Only a non-empty result is appended
			// to the transfer list.
			ArrayList<PcMusic> fileList = this.transferServer
					.prepareMusic(toKGFiles(selectMusics));
			if (fileList != null && fileList.size() > 0) {
				this.pcMusics.addAll(fileList);
				refreshTransferList();
			}
			showTransferList();
			tabIndicator.setCurrentItem(1);
			selectedPositions.clear();
			this.selectedCountText.setText("已选0首");
			// If the box was checked, this fires its listener, which clears the selection again
			// and disables send. If it was unchecked, there is no callback, so the lines above
			// clear the selection themselves.
			selectAllBox.setChecked(false);
			localAdapter.notifyDataSetChanged();
		} else {
			showToast("请选择要传的歌曲");
		}
	}

	/**
	 * Null or empty input gives an empty list.
	 */
	private ArrayList<KGFile> toKGFiles(ArrayList<LocalMusic> musics) {
		ArrayList<KGFile> kgFiles = new ArrayList<KGFile>();
		if (musics != null && musics.size() > 0) {
			for (LocalMusic music : musics) {
				kgFiles.add(music.getKGFile());
			}
		}
		return kgFiles;
	}

	private void onSelectAllClick() {
		boolean selected = this.selectAllBox.isChecked();
		if (selected) {
		} else {
		}
	}

	private void showLocalList() {
		this.localPanel.setVisibility(View.VISIBLE);
		this.transferListView.setVisibility(View.GONE);
	}

	private void showTransferList() {
		this.localPanel.setVisibility(View.GONE);
		this.transferListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void switchTab(int position) {
		switch (position) {
		case 0:
			showLocalList();
			break;
		case 1:
			showTransferList();
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions count the header row. With one header, list position 4 is song index 3.
		int index = position - localListView.getHeaderViewsCount();
		if (!selectedPositions.contains(index)) {
			selectedPositions.add(index);
		} else {
			// Integer.valueOf makes this remove the matching value and not the element at that
			// index.
			selectedPositions.remove(Integer.valueOf(index));
		}
		updateSelectedCount(selectedPositions.size());
		setSendEnabled(selectedPositions.size() > 0);
		localAdapter.notifyDataSetChanged();
	}

	/**
	 * The disabled look uses a plain color, while the enabled look uses a drawable. Clickability
	 * is switched along with it.
	 */
	public void setSendEnabled(boolean clickable) {
		if (!clickable) {
			this.sendButton.setBackgroundColor(getResources().getColor(
					R.color.send_btn_disabled));
			this.sendButton.setClickable(false);
		} else {
			this.sendButton.setBackgroundResource(R.drawable.send_btn_enabled);
			this.sendButton.setClickable(true);
		}
	}

	private void refreshTransferList() {
		// The adapter gets the pcMusics list itself on the UI thread, so list changes made earlier
		// in the UI queue show up on this refresh.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				transferAdapter.setMusicList(pcMusics);
				transferAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onListLoaded(final ArrayList<PcMusic> fileList) {
		if (fileList != null && fileList.size() > 0) {
			// This add is posted before the refresh's runnable, so the new items are in place when
			// the adapter redraws.
			runOnUiThread(new Runnable() {
				public void run() {
					pcMusics.addAll(fileList);
				}
			});
			refreshTransferList();
		}
	}

	/**
	 * Each branch checks a status value separately. 6 and 1 update the tallies, 7 frees the id and
	 * logs a cancel, 5 or 0 show the progress panel, and 3 removes the row. Every call then
	 * refreshes the transfer list.
	 */
	@Override
	public void onStatusChanged(final PcMusic pcMusic) {
		// Keyed by songId, so each sent file is added to totalBytes only once even if its status
		// is reported again.
		if (pcMusic != null && pcMusic.status == 6 && !sentMusics.containsKey(pcMusic.songId)) {
			sentMusics.put(pcMusic.songId, pcMusic);
			totalBytes += pcMusic.fileSize;
		}
		
		if (pcMusic != null && pcMusic.status == 7) {
			// sentIds is changed on the UI thread, where the adapters read it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Iterator<Long> iter = sentIds.iterator();
					while (iter.hasNext()) {
						long id = iter.next();
						if (id == pcMusic.songId) {
							iter.remove();
						}
					}
					// Posted from inside the UI runnable, so the adapters redraw after the id has
					// been removed.
					uiHandler.obtainMessage(5, pcMusic).sendToTarget();
				}
			});
		}
		
		// Received files are counted once per songId, like sent ones, and add to the same
		// totalBytes.
		if (pcMusic != null && pcMusic.status == 1 && !receivedMusics.containsKey(pcMusic.songId)) {
			receivedMusics.put(pcMusic.songId, pcMusic);
			totalBytes += pcMusic.fileSize;
		}
		
		if (pcMusic != null && pcMusic.status == 7) {
			BackgroundServiceUtil.trace(new EventTraceTask(
					getApplicationContext(), TraceEvents.CANCEL_TRANSFER));
		}
		
		// For example, an item reporting status 5 or 0 switches to the progress panel and redraws
		// the sent and received counts.
		if (pcMusic != null && (pcMusic.status == 5 || pcMusic.status == 0)) {
			uiHandler.sendEmptyMessage(3);

		}

		if (pcMusic != null && pcMusic.status == 3) {
			runOnUiThread(new Runnable() {
				public void run() {
					pcMusics.remove(pcMusic);
				}
			});
		}

		// The refresh runs for every call, including a null pcMusic.
		refreshTransferList();
		
	}

	/**
	 * Uses the largest unit whose "#.#" value is at least 0.1. For example, 104857600 bytes gives
	 * 0.0977 GB, which rounds to "0.1", so the result is "0.1G". 51200 bytes gives "0" GB and "0"
	 * MB, so the result is "50KB". 0 bytes gives "0KB", and any exception gives "".
	 */
	private String formatSize(long size) {
		String result = "";
		try {
			DecimalFormat formatter = new DecimalFormat("#.#");
			result = formatter.format(size / 1024.0 / 1024 / 1024);
			if (formatter.parse(result).floatValue() < 0.1) {
				result = formatter.format(size / 1024.0 / 1024);
				if (formatter.parse(result).floatValue() < 0.1) {
					result = formatter.format(size / 1024.0);
					result += "KB";
				} else {
					result += "M";
				}
			} else {
				result += "G";
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	@Override
	public void onDisconnected() {
		// The flag lets back leave without confirmation. Message 2 shows the disconnect toast and
		// finishes the screen.
		this.disconnected = true;
		uiHandler.sendEmptyMessage(2);
		BackgroundServiceUtil.trace(new EventTraceTask(getApplicationContext(), TraceEvents.DISCONNECT));
	}

	@Override
	public void onProgress(final PcMusic pcmusic) {
		// Progress only redraws the transfer list and does not change any tallies.
		refreshTransferList();
	}

	@Override
	public void onAllFinished() {
		
		// Shows the complete panel with the final counts and the saved-traffic total.
		uiHandler.sendEmptyMessage(4);
	}
	
	@Override
	public void onBackPressed() {
		// Behaves the same way as the title back button set in initTitleDelegate.
		if (disconnected || transferComplete) {
			workHandler.sendEmptyMessage(1);
		} else {
			confirmExit();
		}
	}
	
	/**
	 * Implemented in initMusicActionListener and called by rows of the transfer adapter, which
	 * receives it in initViews.
	 */
	public interface MusicActionListener {
		void onSend(PcMusic pcMusic);

		void onPlay(PcMusic pcMusic, int position);
	}

}
