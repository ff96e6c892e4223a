/*
 * A base dialog without a title bar that calls onBeforeShow just before each show and onDismissed
 * after each dismissal, leaving subclasses to supply the action items.
 */
package com.zaltatro.android.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.zaltatro.common.widget.ActionItem;

import java.util.ArrayList;

/**
 * A dialog of actions; subclasses fill it and hear when it opens and closes.
 */
public abstract class ActionItemDialog extends Dialog {

	public ActionItemDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dismiss listener is set here, so a subclass that calls setOnDismissListener itself
		// replaces it and onDismissed is no longer called.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				onDismissed();
			}
		});
	}

	protected abstract void setActionItems(ArrayList<ActionItem> items);

	protected abstract void onBeforeShow();

	protected abstract void onDismissed();

	@Override
	public void show() {
		onBeforeShow();
		super.show();
	}
}
