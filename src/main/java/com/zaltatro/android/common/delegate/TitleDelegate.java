package com.zaltatro.android.common.delegate;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zaltatro.android.R;

/**
 * Drives the title bar (layout common_title_bar) of a screen: back button, title text and the right
 * menu button.
 */
public class TitleDelegate {

	private final Activity mActivity;

	private TextView mTitleText;

	private View mBackButton;

	private View mMenuButton;

	private View.OnClickListener mBackListener;

	public TitleDelegate(Activity activity) {
		mActivity = activity;
	}

	/** Finds the title bar's views under root; the back button closes the screen until a listener is set. */
	void init(View root) {
		mTitleText = (TextView) root.findViewById(R.id.common_title_bar_text);
		mBackButton = root.findViewById(R.id.common_title_bar_btn_back);
		mMenuButton = root.findViewById(R.id.common_title_bar_btn_menu);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mBackListener != null) {
					mBackListener.onClick(v);
				} else {
					mActivity.onBackPressed();
				}
			}
		});
	}

	public void setTitle(String title) {
		mTitleText.setText(title);
	}

	public void setTitle(int resId) {
		mTitleText.setText(resId);
	}

	public String getTitle() {
		return mTitleText.getText().toString();
	}

	public void setBackVisible(boolean visible) {
		mBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setMenuVisible(boolean visible) {
		mMenuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setOnBackClickListener(View.OnClickListener listener) {
		mBackListener = listener;
	}
}
