package com.zaltatro.android.mediatransfer.aptransfer.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.dialog.base.ButtonDialog;

/**
 * 文件名 EditTextDialog.java 类描述: 带编辑框的Dialog
 */
public class EditTextDialog extends ButtonDialog {

	protected View titleBar = null;
	protected TextView titleView;
	protected EditText input = null;
	private Handler handler;

	public EditTextDialog(Activity activity) {
		super(activity);
		setContentView(R.layout.edit_text_dialog);
		titleBar = findViewById(R.id.edit_text_dialog_title_bar);
		titleView = ((TextView) findViewById(R.id.edit_text_dialog_title));
		// showTitle and setTitle write mTitle: it is the title inside the title bar they show
		mTitle = titleView;
		// The title bar stays hidden until showTitle or setTitle sets it to visible.
		titleBar.setVisibility(View.GONE);
		input = ((EditText) findViewById(R.id.edit_text_dialog_input));
		handler = new Handler();
	}

	public String getText() {
		// Leading and trailing spaces are dropped, so input made only of spaces comes back as an
		// empty string.
		return input.getText().toString().trim();
	}

	public void setTitleText(String name) {
		titleView.setText(name);
	}

	public void show() {
		super.show();
		// This runs after super.show(), so focus and the keyboard request go to a dialog that is
		// already showing.
		focusInput();
	}

	private void focusInput() {
		input.setFocusable(true);
		input.requestFocus();
		// delayed so the soft keyboard opens after the dialog is shown
		handler.postDelayed(new Runnable() {

				public void run() {

					// Moves the cursor to the end of any text already present.
					input.setSelection(input.getText().toString().length());
					InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(input, 0);

				}
			}, 50L);
	}

	public void setInputText(String text) {
		// Null becomes empty text, so setSelection gets a valid length of 0.
		if (text == null) {
			text = "";
		}
		input.setText(text);
		input.setSelection(text.length());
	}

	public void setPositiveButtonClickListener(View.OnClickListener listener) {
		mPositiveButtonClickListener = listener;
	}

	public void showTitle(String title) {
		titleBar.setVisibility(View.VISIBLE);
		mTitle.setText(title);
	}
	public void setTitle(int titleId) {
		titleBar.setVisibility(View.VISIBLE);
		mTitle.setText(titleId);
	}
}
