package com.zaltatro.android.common.delegate;

/**
 * The batch-edit mode of a screen's song list: whether it is on, and leaving it.
 */
public class EditModeDelegate {

	private boolean mEditMode;

	public boolean isEditMode() {
		return mEditMode;
	}

	public void exitEditMode() {
		mEditMode = false;
	}
}
