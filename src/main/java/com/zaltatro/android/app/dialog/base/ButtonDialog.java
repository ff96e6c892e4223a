package com.zaltatro.android.app.dialog.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zaltatro.android.R;

/**
 * A dialog with a title, the subclass's content and OK / cancel buttons. OK hands the data that
 * setCallbackData fills to the listener; either button closes the dialog.
 */
public class ButtonDialog extends BaseDialog {

	public interface OnButtonClickListener {
		void onPositiveClick(Bundle data);

		void onNegativeClick(Bundle data);
	}

	protected TextView mTitle;

	/** Replaces the listener's positive callback when set. */
	protected View.OnClickListener mPositiveButtonClickListener;

	private final OnButtonClickListener mListener;

	private final ViewGroup mContent;

	public ButtonDialog(Activity activity) {
		this(activity, null);
	}

	public ButtonDialog(Activity activity, OnButtonClickListener listener) {
		super(activity);
		mListener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.button_dialog);
		mTitle = (TextView) findViewById(R.id.button_dialog_title);
		mContent = (ViewGroup) findViewById(R.id.button_dialog_content);
		findViewById(R.id.button_dialog_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if (mPositiveButtonClickListener != null) {
					mPositiveButtonClickListener.onClick(v);
				} else if (mListener != null) {
					Bundle data = new Bundle();
					setCallbackData(data);
					mListener.onPositiveClick(data);
				}
			}
		});
		findViewById(R.id.button_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					mListener.onNegativeClick(new Bundle());
				}
			}
		});
	}

	/** Puts layoutResID between the title and the buttons. */
	@Override
	public void setContentView(int layoutResID) {
		mContent.removeAllViews();
		getLayoutInflater().inflate(layoutResID, mContent);
	}

	public void setCommonTitle(String title) {
		mTitle.setText(title);
	}

	/** Fills the data handed to the positive callback. */
	protected void setCallbackData(Bundle bundle) {
	}
}
