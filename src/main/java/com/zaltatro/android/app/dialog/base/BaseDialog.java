package com.zaltatro.android.app.dialog.base;

import android.app.Activity;
import android.app.Dialog;

/**
 * Base of the app's dialogs.
 */
public abstract class BaseDialog extends Dialog {

	/** The buttons' callback; the same type as ButtonDialog.OnButtonClickListener. */
	public interface OnDialogClickListener extends ButtonDialog.OnButtonClickListener {
	}

	public BaseDialog(Activity activity) {
		super(activity);
	}
}
