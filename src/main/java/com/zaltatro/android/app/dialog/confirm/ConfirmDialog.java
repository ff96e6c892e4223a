/*
 * Builds a question dialog with no window title from the dialog_confirm layout. Callers set its
 * texts, may hide the cancel button and attach the OK action before showing it.
 */
package com.zaltatro.android.app.dialog.confirm;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaltatro.android.R;

/**
 * A question with an OK and a cancel button. OK runs its listener, then closes the dialog; cancel
 * cancels it.
 */
public class ConfirmDialog extends Dialog {

	private final TextView titleText;
	private final TextView messageText;
	private final Button okButton;
	private final Button cancelButton;
	/**
	 * Read only when OK is tapped, so it may be set before or after show; while null, OK just
	 * closes the dialog.
	 */
	private View.OnClickListener okListener;

	public ConfirmDialog(Context context) {
		super(context);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);
		titleText = (TextView) findViewById(R.id.confirm_title);
		messageText = (TextView) findViewById(R.id.confirm_message);
		okButton = (Button) findViewById(R.id.confirm_ok);
		cancelButton = (Button) findViewById(R.id.confirm_cancel);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (okListener != null) {
					// Runs before dismiss, so the listener acts while the dialog is still showing.
					okListener.onClick(v);
				}
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancel() also fires any OnCancelListener set on the dialog, as the back key
				// does, and then dismisses it.
				cancel();
			}
		});
	}

	public void setTitleText(String title) {
		titleText.setText(title);
	}

	public void setMessageText(String message) {
		messageText.setText(message);
	}

	public void setMessageRes(int resId) {
		messageText.setText(resId);
	}

	public void setOKBtnText(String text) {
		okButton.setText(text);
	}

	public void setCancelText(String text) {
		cancelButton.setText(text);
	}

	public void setCancelBtnVisibility(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden button also frees its space in the layout.
		cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setOnOkClickListener(View.OnClickListener listener) {
		okListener = listener;
	}
}
