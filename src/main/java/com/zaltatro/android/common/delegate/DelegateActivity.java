package com.zaltatro.android.common.delegate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

/**
 * Base of the app's activities: the title bar delegate, a background work looper, toasts that may be
 * shown from any thread and a progress dialog.
 */
public class DelegateActivity extends Activity {

	protected Context mContext;

	private TitleDelegate mTitleDelegate;

	private ListDelegate mListDelegate;

	private HandlerThread mWorkThread;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	public void enableTitleDelegate() {
		mTitleDelegate = new TitleDelegate(this);
	}

	/** The screen's list is the ListView with id android.R.id.list; row taps go to callback. */
	public void enableListDelegate(ListDelegate.Callback callback) {
		mListDelegate = new ListDelegate(callback);
	}

	/** Binds the enabled delegates to the views of the content set before. */
	public void initDelegates() {
		if (mTitleDelegate != null) {
			mTitleDelegate.init(getWindow().getDecorView());
		}
		if (mListDelegate != null) {
			mListDelegate.init(getWindow().getDecorView(), null);
		}
	}

	public ListDelegate getListDelegate() {
		return mListDelegate;
	}

	public TitleDelegate getTitleDelegate() {
		return mTitleDelegate;
	}

	public synchronized Looper getWorkLooper() {
		if (mWorkThread == null) {
			mWorkThread = new HandlerThread(getClass().getSimpleName());
			mWorkThread.start();
		}
		return mWorkThread.getLooper();
	}

	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DelegateActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showToast(int resId) {
		showToast(getString(resId));
	}

	public void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.show();
	}

	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/** Called when the skin's colours change; the app has one skin, so nothing calls it yet. */
	protected void onSkinColorChanged() {
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		if (mWorkThread != null) {
			mWorkThread.quit();
		}
		super.onDestroy();
	}
}
