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

	private View mShareButton;

	private View mTitleBar;

	private boolean mBackVisible = true;

	private View.OnClickListener mTitleListener;

	private View.OnClickListener mBackListener;

	public TitleDelegate(Activity activity) {
		mActivity = activity;
	}

	/** Finds the title bar's views under root; the back button closes the screen until a listener is set. */
	void init(View root) {
		mTitleText = (TextView) root.findViewById(R.id.common_title_bar_text);
		mBackButton = root.findViewById(R.id.common_title_bar_btn_back);
		mMenuButton = root.findViewById(R.id.common_title_bar_btn_menu);
		mShareButton = root.findViewById(R.id.common_title_bar_btn_share);
		mTitleBar = (View) mTitleText.getParent();
		mTitleText.setOnClickListener(mTitleListener);
		setBackVisible(mBackVisible);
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

	/** Shows or hides the back button, also before the bar is found. */
	public void setBackVisible(boolean visible) {
		mBackVisible = visible;
		if (mBackButton != null) {
			mBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setMenuVisible(boolean visible) {
		mMenuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** An icon at the start of the title. */
	public void setTitleResource(int resId) {
		mTitleText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	public void setShareButtonVisible(boolean visible) {
		mShareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setOnShareClickListener(View.OnClickListener listener) {
		mShareButton.setOnClickListener(listener);
	}

	/** Calls listener when the title is tapped; set before the bar is found. */
	void setOnTitleClickListener(View.OnClickListener listener) {
		mTitleListener = listener;
	}

	/** Shows or hides the title text (the bar stays). */
	public void setTitleVisible(boolean visible) {
		mTitleText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setBackgroundResource(int resId) {
		mTitleBar.setBackgroundResource(resId);
	}

	/** Gives the bar back its own colour. */
	public void resetBackground() {
		mTitleBar.setBackgroundResource(R.color.title_bar_bg);
	}

	public void setOnBackClickListener(View.OnClickListener listener) {
		mBackListener = listener;
	}
}
