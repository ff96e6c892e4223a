package com.zaltatro.android.common.delegate;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.common.network.HttpRequestClient;
import com.zaltatro.framework.download.data.model.DownloadTaskInfo;
import com.zaltatro.framework.download.manager.DownloadManagerFactory;
import com.zaltatro.framework.download.manager.LocalDownloadManager;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the app's fragments, shown inside the host activity (MainActivity) that keeps their back
 * stack. Forwards title, toasts, work looper and receivers to the host.
 */
public class DelegateFragment extends Fragment {

	private TitleDelegate mTitleDelegate;

	private ListDelegate mListDelegate;

	private EditModeDelegate mEditModeDelegate;

	private PlayModeDelegate mPlayModeDelegate;

	private final CountDownLatch mFirstStart = new CountDownLatch(1);

	private boolean mStopped;

	/** The host activity: callers use it as an Activity (getLayoutInflater and the like). */
	@Override
	public Activity getContext() {
		return getActivity();
	}

	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	public View findViewById(int id) {
		return getView().findViewById(id);
	}

	public Looper getWorkLooper() {
		return ((DelegateActivity) getActivity()).getWorkLooper();
	}

	public boolean isAlive() {
		return getActivity() != null && !isDetached() && !isRemoving();
	}

	public void runOnUITread(Runnable r) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(r);
		}
	}

	/** Opens fragmentClass with args in the host, on top of this one. */
	public void startFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
		((MainActivity) getActivity()).startFragment(fragmentClass, args);
	}

	public void enableTitleDelegate() {
		mTitleDelegate = new TitleDelegate(getActivity());
	}

	/** A title bar whose title, when tapped, calls titleClickListener (none when null). */
	public void enableTitleDelegate(View.OnClickListener titleClickListener) {
		enableTitleDelegate();
		mTitleDelegate.setOnTitleClickListener(titleClickListener);
	}

	public void enablePlayModeDelegate() {
		mPlayModeDelegate = new PlayModeDelegate(this);
	}

	/** The songs' source is the screen's getSourcePath, which each song request carries. */
	public void enableSongSourceDelegate() {
	}

	public void enableListDelegate(ListDelegate.Callback callback) {
		mListDelegate = new ListDelegate(callback);
	}

	public void enableEditModeDelegate() {
		mEditModeDelegate = new EditModeDelegate();
	}

	public void enableEditModeDelegate(EditModeDelegate.Callback callback) {
		mEditModeDelegate = new EditModeDelegate(callback);
	}

	/** Binds the enabled delegates to this fragment's views; call once the view exists. */
	public void initDelegates() {
		if (mTitleDelegate != null) {
			mTitleDelegate.init(getView());
		}
		if (mListDelegate != null) {
			mListDelegate.init(getView(), mEditModeDelegate);
		}
		if (mEditModeDelegate != null) {
			mEditModeDelegate.init(getView());
		}
	}

	public PlayModeDelegate getPlayModeDelegate() {
		return mPlayModeDelegate;
	}

	public void notifyDataSetChanged(final BaseAdapter adapter) {
		runOnUITread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** Shows this screen for new arguments: they replace the old ones. */
	public void onNewBundle(Bundle arguments) {
		if (getArguments() != null && arguments != null && getArguments() != arguments) {
			getArguments().clear();
			getArguments().putAll(arguments);
		}
	}

	public ListDelegate getListDelegate() {
		return mListDelegate;
	}

	public EditModeDelegate getEditModeDelegate() {
		return mEditModeDelegate;
	}

	public TitleDelegate getTitleDelegate() {
		return mTitleDelegate;
	}

	public void showToast(String msg) {
		((DelegateActivity) getActivity()).showToast(msg);
	}

	public void showToast(int resId) {
		((DelegateActivity) getActivity()).showToast(resId);
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		getActivity().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		getActivity().unregisterReceiver(receiver);
	}

	/** The screen's place for statistics: its title. */
	public String getSourcePath() {
		return mTitleDelegate != null ? mTitleDelegate.getTitle() : "";
	}

	/** Blocks a worker thread until this fragment has first started, so its views can be filled. */
	public void waitForFragmentFirstStart() {
		try {
			mFirstStart.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mFirstStart.countDown();
		if (mStopped) {
			mStopped = false;
			onFragmentRestart();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		onFragmentResume();
	}

	@Override
	public void onStop() {
		mStopped = true;
		onFragmentStop();
		super.onStop();
	}

	/** Called when the screen starts again after it was stopped. */
	public void onFragmentRestart() {
	}

	public void onFragmentResume() {
	}

	public void onFragmentStop() {
	}

	/** Called when the app's skin colours change; screens redraw what they tint. */
	protected void onSkinColorChanged() {
	}

	/**
	 * Saves the song from the music service into folder and the library. LocalDownloadManager keeps
	 * the download's state under the file's path: queued, downloading, done (dropped on failure).
	 */
	public void downloadMusicWithSelector(final KGSong song, final String folder) {
		final File file = new File(folder, song.getDisplayName() + "." + song.getExtName());
		final LocalDownloadManager downloads = DownloadManagerFactory.getInstance(getActivity());
		final DownloadTaskInfo task = downloads.addTask(file.getPath());
		new Handler(getWorkLooper()).post(new Runnable() {
			public void run() {
				try {
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					HttpRequestClient.getInstance().get(PlaybackServiceUtil.getPlayUrl(song), data, task);
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						data.writeTo(out);
					} finally {
						out.close();
					}
					PlaybackServiceUtil.scanSingleFile(file.getPath(), true);
					task.setDone();
					showToast(getString(R.string.download_done, song.getDisplayName()));
				} catch (Exception e) {
					file.delete();
					downloads.removeTask(file.getPath(), task);
					showToast(R.string.download_failed);
				}
			}
		});
	}
}
