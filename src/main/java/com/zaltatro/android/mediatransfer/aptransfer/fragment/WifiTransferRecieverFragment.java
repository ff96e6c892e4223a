/*
 * Shows the songs received over a Wi-Fi hotspot link as a list with the newest first, and lets the
 * user play, cancel or delete them. onCreate builds the adapter over an empty list and gets the
 * shared WifiAp from WifiApProvider. It then registers a file callback that updates the connection
 * status, and a state callback that adds, completes or removes rows as each file's ShareFileInfo
 * state changes. Every view change from those callbacks is posted through runOnUiThread. The
 * receiving flag, set on start and cleared on done or cancel, decides whether the title button
 * asks before leaving.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.dialog.base.BaseDialog.OnDialogClickListener;
import com.zaltatro.android.app.local.LocalSongSync;
import com.zaltatro.android.common.delegate.DelegateActivity;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.android.mediatransfer.aptransfer.dialog.CheckBoxDialog;
import com.zaltatro.android.mediatransfer.aptransfer.dialog.MessageDialog;
import com.zaltatro.common.filemanager.dao.KGFileDao;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.framework.database.KGSongDao;
import com.zaltatro.framework.database.LocalMusicDao;
import com.zaltatro.framework.setting.operator.PlaySetting;
import com.zaltatro.framework.statistics.source.SourceConstants;
import com.zaltatro.framework.transfer.AbstractWifiAp;
import com.zaltatro.framework.transfer.FileCallback;
import com.zaltatro.framework.transfer.StateCallback;
import com.zaltatro.framework.transfer.core.WifiAp;
import com.zaltatro.framework.transfer.core.WifiApProvider;
import com.zaltatro.framework.transfer.link.model.DeviceInfo;
import com.zaltatro.framework.transfer.wifi.share.ShareFile;
import com.zaltatro.framework.transfer.wifi.share.ShareFileInfo;
import com.zaltatro.framework.service.util.BackgroundServiceUtil;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;
import com.zaltatro.framework.statistics.easytrace.task.LinkDurationTask;
import com.zaltatro.framework.statistics.easytrace.task.TransferCancelTask;
import com.zaltatro.framework.statistics.easytrace.task.TransferResultTask;

import java.util.ArrayList;
import java.util.List;

public class WifiTransferRecieverFragment extends DelegateActivity{
	private LocalMusicAdapter adapter;
	private ListView listView;
	private TextView countText;
	private Activity activity;
	private WifiAp transferManager;
	
	/**
	 * Backing list handed to the adapter; rows are added and removed through the adapter's methods
	 * rather than through this field.
	 */
	private List<LocalMusic> songs;
	
	/**
	 * A single flag rather than a count, so with overlapping transfers the first file to finish or
	 * cancel clears it while others may still be running.
	 */
	private boolean receiving;
	
	/**
	 * Time the link was set up, read from the "linkTimer" extra; 0 when the extra is missing.
	 */
	private long startTime;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_transfer_receiver);
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setMenuVisible(false);
		startTime = getIntent().getLongExtra("linkTimer", 0);
		
		activity = this;
		songs = new ArrayList<LocalMusic>();
		// The adapter must exist before initHeader, which reads adapter.getCount() to fill the
		// count text.
		adapter = new LocalMusicAdapter(activity, songs, actionClickListener);
		// Obtained before registerTransferListeners, which casts it to AbstractWifiAp to attach
		// the callbacks.
		transferManager = WifiApProvider.obtain(activity);
		initHeader();
		registerTransferListeners();
		initBackButton();
		
		listView = (ListView)findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				playSongAt(WifiTransferRecieverFragment.this.listView,view,position,id);
			}
		});
		listView.setAdapter(adapter);
		
		
		adapter.notifyDataSetChanged();
		// Reports the link duration as now minus startTime; if the extra was missing, startTime is
		// 0 and the reported value is the whole current epoch time.
		BackgroundServiceUtil.trace(new LinkDurationTask(getApplicationContext(),4,System.currentTimeMillis()-startTime));
		
	}

	private void registerTransferListeners() {
		
		((AbstractWifiAp)transferManager).addCallback(transferListener);
		((AbstractWifiAp)transferManager).addStateCallback(new StateCallback() {
			
			@Override
			public void onStateChanged(final ShareFileInfo info) {
				// A started file gets a placeholder row at once, before any bytes are confirmed,
				// so the user can see and cancel it.
				if (info.getState() == ShareFileInfo.STATE_STARTED) {
					final LocalMusic song = new LocalMusic(SourceConstants.TRANSFER_SOURCE);
					KGFile file = new KGFile();
					file.setFilePath(info.getFilePath());
					// Key of file name plus transfer tag, used at STATE_DONE to find this same row
					// again.
					song.setUniqueKey(info.getFileName() + info.getTransferTag());
					String fileName = info.getFileName();
					song.setKGFile(file);
					// Splits at the last dot: "song.mp3" gives index 4, display name "song" and
					// extension "mp3". A leading-dot name such as ".mp3" (index 0) or a name with
					// no dot (-1) keeps the whole name and sets no extension.
					int index = fileName.lastIndexOf(".");
					if (index > 0) {
						song.setDisplayName(fileName.substring(0, index));
						file.setFileName(fileName.substring(0, index));
						file.setExtension(	fileName.substring(index + 1, fileName.length()));
					} else {
						song.setDisplayName(fileName);
						file.setFileName(fileName);
					}
					song.setTransferTag(info.getTransferTag());
					activity.runOnUiThread(new Runnable() {
						
						public void run() {
							// Inserting at position 0 keeps the newest transfer at the top of the
							// list.
							adapter.addItem(0, song);
						}
					});
					
					receiving = true;
				} else if (info.getState() == ShareFileInfo.STATE_DONE) {
					//完成刷新列表
					long songId = PlaybackServiceUtil.scanSingleFile(info.getFilePath(), false);
					LocalSongSync.onSongAdded(songId);
					sendBroadcast(new Intent("com.zaltatro.android.scan_over"));
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// The double cast only changes the generic type; at runtime getDatas()
							// must really return an ArrayList or this line throws
							// ClassCastException.
							ArrayList<LocalMusic> items = (ArrayList<LocalMusic>) (ArrayList) adapter.getDatas();
							for (LocalMusic song : items) {
								if (song.getUniqueKey()
										.equals(info.getFileName() + info.getTransferTag())) {
									// Writes the final path into the row's KGFile so later taps
									// and deletes match on it.
									song.getKGFile().setFilePath(info.getFilePath());
									break;
								}
							}
							// The received-count text is refreshed only here and after a delete,
							// not when a row is added or cancelled.
							String receiveNum = String.format(activity.getString(R.string.wifi_receive_number),adapter.getCount());
							countText.setText(receiveNum);
							
						}
					});
					receiving = false;
					BackgroundServiceUtil.trace(new TransferResultTask(activity,2,2));
				} else if (info.getState() == ShareFileInfo.STATE_CANCELLED) {
					//取消刷新列表
					activity.runOnUiThread(new Runnable() {
						
						public void run() {
							for (int i = 0; i < adapter.getCount(); i++) {
								// Cancelled rows are matched by comparing the row's local path
								// with the transfer's file path, and only the first match is
								// removed.
								if (((LocalMusic) adapter.getDatas().get(i))
										.getLocalPath().equals(info.getFilePath())) {
									adapter.removeItem(i);
									break;
								}
							}
							
						}
					});
					receiving = false;
				}
				// Runs after every state, including ones not handled above: hides the receive
				// progress view and redraws the list.
				activity.runOnUiThread(new Runnable() {
					
					public void run() {
						findViewById(R.id.wifi_receive_progress).setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
						
					}
				});
			}
		});
	}
	
	/**
	 * Connection listener; onFileReceived does nothing because per-file updates arrive through the
	 * state callback.
	 */
	private FileCallback transferListener  = new FileCallback() {
		
		@Override
		public void onDeviceConnected(final DeviceInfo who) {
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					TextView headerText = (TextView) findViewById(R.id.wifi_share_connect_status);
					String message = String.format(activity.getString(R.string.wifi_connect_tip),who.getName());
					headerText.setText(message);
				}
			});
		}
		
		@Override
		public void onFileReceived(String path) {
			
			
		}
		
		@Override
		public void onDeviceDisconnected(DeviceInfo who) {
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					TextView headerText = (TextView) findViewById(R.id.wifi_share_connect_status);
					headerText.setText("对方已断开连接");
					showToast("对方已断开连接");
				}
			});
		}
	};
	
	private void initHeader() {
		getTitleDelegate().setTitle(R.string.wifi_title);
		TextView headerText = (TextView) findViewById(R.id.wifi_share_connect_status);
		// The initial status uses the "extra_device_name" extra; onDeviceConnected later
		// overwrites it with the name the link reports.
		String message = String.format(getString(R.string.wifi_connect_tip),getIntent().getStringExtra("extra_device_name"));
		headerText.setText(message);
		findViewById(R.id.wifi_share_connect_progress).setVisibility(View.GONE);
		countText = (TextView) findViewById(R.id.wifi_receive_number);
		// The list is still empty at this point, so the count shown is 0.
		String receiveNum = String.format(getString(R.string.wifi_receive_number),adapter.getCount());
		countText.setText(receiveNum);
		
		getTitleDelegate().setOnBackClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showExitDialog();
				
			}
		});
	}
	
	/**
	 * Used by the title back click and the hardware back key. Confirming releases the provider and
	 * finishes without opening another screen.
	 */
	private void showExitDialog() {
		MessageDialog dialog = new MessageDialog(activity, new OnDialogClickListener(){

			public void onPositiveClick(Bundle data) {
				WifiApProvider.release();
				finish();
			}

			public void onNegativeClick(Bundle data) {
				
			}
			
		} );
		dialog.setCommonTitle("退出");
		dialog.setMessage("您确定要退出传歌？");
		dialog.show();
	}
	
	/**
	 * The wifi_title_content button asks for confirmation only while receiving. Either way it
	 * releases the provider, opens WifiTransferMainFragment and finishes. The cancel trace is sent
	 * only on the confirmed path.
	 */
	private void initBackButton() {
		Button backButton = (Button)findViewById(R.id.wifi_title_content);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				 if(receiving){
					 MessageDialog dialog = new MessageDialog(activity, new OnDialogClickListener(){

							public void onPositiveClick(Bundle data) {
								WifiApProvider.release();
								BackgroundServiceUtil.trace(new TransferCancelTask(getApplicationContext(),2,"接收方点击断开"));
								Intent intent = new Intent(mContext, WifiTransferMainFragment.class);
								startActivity(intent);
								finish();
							}

							public void onNegativeClick(Bundle data) {
								
							}
							
						} );
						dialog.setCommonTitle("退出");
						dialog.setMessage("当前正在传送歌曲，您确定要退出传歌？");
						dialog.show();
				 }else{
					 WifiApProvider.release();
					    Intent intent = new Intent(mContext, WifiTransferMainFragment.class);
	                    startActivity(intent);
	                    finish();
				 }
			}
		});
		
	}


	/**
	 * Plays only rows whose path is found through KGFileDao, so a file not yet scanned does
	 * nothing. The queue is every row with a database file, and startIndex is the tapped song's
	 * place in that filtered queue. For example, with rows A (not in the database), B and C,
	 * tapping C gives queue [B, C] and startIndex 1.
	 */
	private void playSongAt(ListView list,View view, int position, long id) {
		
		List<KGFile> songList = new ArrayList<KGFile>();
		LocalMusic song = adapter.getItem(position);
		
		KGFile file = KGFileDao.getFileByPath(song.getLocalPath());
		if (file != null) {
			song = LocalMusicDao.getLocalMusicByFileId(file.getFileId());
			if (song != null) {
				int startIndex = 0;
				for (int i = 0; i < adapter.getCount(); i++) {
					KGFile otherSong = KGFileDao.getFileByPath(((LocalMusic)adapter.getDatas().get(i)).getLocalPath());
					if (otherSong != null) {
						songList.add(otherSong);
						if (otherSong.getFileId() == song.getFileId()) {
							startIndex = songList.size() - 1;
						}
					}
				}
				KGFile[] songArray = new KGFile[songList.size()];
				songList.toArray(songArray);
				// If the current playlist source is -7L (the same id passed to playAll) and this
				// file is the one already loaded, tapping toggles pause or play instead of
				// restarting the queue.
				if (PlaySetting.getInstance().getPlaylistSourceId() == -7L
						&& PlaybackServiceUtil.comparePlaySongAndInputSong(file)) {
					if (PlaybackServiceUtil.isPlaying()) {
						PlaybackServiceUtil.pause();
					} else {
						PlaybackServiceUtil.play();
					}
				} else {
					PlaybackServiceUtil.playAll(activity,
							songArray, startIndex, -7L);
				}
			}
		}
		
	}
	/**
	 * Row button handler; the view tag must be the row's ShareFileInfo. A finished file opens a
	 * delete dialog, and a started or running one cancels the transfer.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			final ShareFileInfo info = (ShareFileInfo) v.getTag();
			if (info.getState() == ShareFileInfo.STATE_DONE) {
				final KGSong deletesong = KGSongDao.getSongByPath(info.getFilePath());
				if (deletesong != null) {
					CheckBoxDialog dialog = new CheckBoxDialog(activity, new OnDialogClickListener(){

						public void onPositiveClick(Bundle data) {
							// The "delete" checkbox chooses between deleting the song with
							// deleteSong plus removeTrack, and only removing its records.
							boolean isChecked = data.getBoolean("delete");
							if( isChecked ){//删除歌曲
								KGSong playingSong = null;
								ArrayList<KGSong> firstdeleteSongs = new ArrayList<KGSong>();
								// The playing song is held back and handled after any others; here
								// the list holds at most the one song.
								if (PlaybackServiceUtil.comparePlaySongAndInputSong(deletesong)) {
								   playingSong = deletesong;
								} else {
									firstdeleteSongs.add(deletesong);
								}
								for(KGSong kgsong:firstdeleteSongs){
									KGSongDao.deleteSong(kgsong.getSongId());
									LocalSongSync.onSongRemoved(kgsong.getSongId());
									PlaybackServiceUtil.removeTrack(kgsong.getSongId(),kgsong.getHashValue());
								}
								if(playingSong!=null){
									KGSongDao.deleteSong(playingSong.getSongId());
									LocalSongSync.onSongRemoved(playingSong.getSongId());
									PlaybackServiceUtil.removeTrack(playingSong.getSongId(),playingSong.getHashValue());
								}
							}else{
								ArrayList<KGSong> firstdeleteSongs = new ArrayList<KGSong>();
								KGSong playingSong = null;
								if (PlaybackServiceUtil.comparePlaySongAndInputSong(deletesong)) {
								   playingSong = deletesong;
								} else {
									firstdeleteSongs.add(deletesong);
								}
								KGSongDao.deleteSongRecords(firstdeleteSongs);
								if(playingSong!=null){
									KGSongDao.removeSongRecord(playingSong.getSongId());
									LocalSongSync.onSongRemoved(playingSong.getSongId());
								}
							}
							
							// After either choice, the handler removes the first row whose path
							// matches. It then tells the transfer layer the file was deleted,
							// refreshes the count and broadcasts delete_audio_over.
							for (int i = 0; i < adapter.getCount(); i++) {
								if (((LocalMusic) adapter.getDatas().get(i))
										.getLocalPath().equals(deletesong.getFilePath())) {
									adapter.removeItem(i);
									break;
								}
							}
							ShareFile entity = new ShareFile(info.getFilePath());
							entity.setDeleted(true);
							((AbstractWifiAp)transferManager).removeShareFile(entity);
							adapter.notifyDataSetChanged();
							
							String receiveNum = String.format(activity.getString(R.string.wifi_receive_number),adapter.getCount());
							countText.setText(receiveNum);
							
							sendBroadcast(new Intent("com.zaltatro.android.delete_audio_over"));
						}

						public void onNegativeClick(Bundle data) {
							
						}
						
					} );
					dialog.setCommonTitle("删除歌曲");
	                dialog.setContentText(getString(R.string.dailog_delete_song_content,info.getFileName()));
					dialog.show();
				}
			} else if (info.getState() == ShareFileInfo.STATE_RUNNING
				 || info.getState() == ShareFileInfo.STATE_STARTED) {
	            Log.e("WifiAp", "remove : " + info.getFileName());
	            BackgroundServiceUtil.trace(new TransferCancelTask(getApplicationContext(),2,"用户点击取消"));
				((AbstractWifiAp)transferManager).removeShareFile(new ShareFile(info.getFilePath()));
				for (int i = 0; i < adapter.getCount(); i++) {
					if (((LocalMusic) adapter.getDatas().get(i)).getLocalPath().equals(info.getFilePath())) {
						adapter.removeItem(i);
						break;
					}
				}
				adapter.notifyDataSetChanged();
			}
			
		}
	};


	
	 /**
	  * The menu key is consumed with no action, back shows the exit dialog, and other keys go to
	  * the default handling.
	  */
	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         switch (keyCode) {          
         case KeyEvent.KEYCODE_MENU:
             break;
         case KeyEvent.KEYCODE_BACK:
             showExitDialog();
             break;          
         default:
             return super.onKeyDown(keyCode, event);
         }
         return true;
     }
	

	/**
	 * Detaches the file callback and releases the provider; an exit path may already have called
	 * release before finish.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		((AbstractWifiAp)transferManager).removeCallback(transferListener);
		WifiApProvider.release();
	}	
}
