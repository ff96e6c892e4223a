/*
 * Turns a ListView into a multiple-choice list and tells the callback how many rows are checked.
 * init must run before enterEditMode, because getTitleText reads the context that init stores.
 * Taps reach onSelectionChanged through ListDelegate while isEditMode is true.
 */
package com.zaltatro.android.common.delegate;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.util.ArrayList;

/**
 * The batch-edit mode of a screen's song list: while it is on, taps select rows; the edit bar's
 * buttons (edit_mode_add_queue, edit_mode_done, when the screen has them) add the selected songs to
 * the play queue and leave the mode.
 */
public class EditModeDelegate {

	public interface Callback {
		void onSelectAllChanged(boolean checked);

		void onToggleSelectAll();

		void onTitleChanged(String title);

		void onEditModeExit();
	}

	/**
	 * May be null; each callback call checks it first.
	 */
	private final Callback mCallback;

	private boolean mEditMode;

	private ListView mListView;

	private Context mContext;

	private int mEditType;

	private String mPlaylistName;

	private String mSourcePath;

	public EditModeDelegate() {
		this(null);
	}

	public EditModeDelegate(Callback callback) {
		mCallback = callback;
	}

	void init(View root) {
		mContext = root.getContext();
		View add = root.findViewById(R.id.edit_mode_add_queue);
		if (add != null) {
			add.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					for (KGSong song : getSelectedSongs()) {
						// Queues songs one at a time in the list's order, then leaves the mode.
						PlaybackServiceUtil.insertPlay(mContext, song, false);
					}
					exitEditMode();
				}
			});
		}
		View done = root.findViewById(R.id.edit_mode_done);
		if (done != null) {
			done.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					exitEditMode();
				}
			});
		}
	}

	public boolean isEditMode() {
		return mEditMode;
	}

	public void setEditType(int editType) {
		mEditType = editType;
	}

	public void setPlaylistName(String playlistName) {
		mPlaylistName = playlistName;
	}

	public void setSourcePath(String sourcePath) {
		mSourcePath = sourcePath;
	}

	/** Starts selecting rows of listView, whose songs come from adapter. */
	public void enterEditMode(ListAdapter adapter, ListView listView) {
		mListView = listView;
		mEditMode = true;
		// Drops checks left over from an earlier session, so selection starts empty.
		listView.clearChoices();
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		onSelectionChanged();
	}

	public void exitEditMode() {
		// Guards against exiting twice; before any enterEditMode, mListView is still null.
		if (!mEditMode) {
			return;
		}
		mEditMode = false;
		mListView.clearChoices();
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListView.requestLayout();
		if (mCallback != null) {
			mCallback.onEditModeExit();
		}
	}

	void onSelectionChanged() {
		if (mCallback != null) {
			mCallback.onTitleChanged(getTitleText());
			// Headers and footers are not songs, so they are left out: with 12 rows, 1 header and
			// 1 footer, checking all 10 songs reports select-all as true.
			mCallback.onSelectAllChanged(mListView.getCheckedItemCount() == mListView.getCount()
					- mListView.getHeaderViewsCount() - mListView.getFooterViewsCount());
		}
	}

	public String getTitleText() {
		return mContext.getString(R.string.edit_selected_count, mListView.getCheckedItemCount());
	}

	/** The songs of the selected rows, in the list's order. */
	public ArrayList<KGSong> getSelectedSongs() {
		ArrayList<KGSong> songs = new ArrayList<KGSong>();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		// The array is null outside a choice mode; it can also hold positions that were unchecked,
		// with the value false, so those are skipped.
		for (int i = 0; checked != null && i < checked.size(); i++) {
			Object item = mListView.getItemAtPosition(checked.keyAt(i));
			// The instanceof test leaves out rows whose item is not a song, such as headers.
			if (checked.valueAt(i) && item instanceof KGSong) {
				songs.add((KGSong) item);
			}
		}
		return songs;
	}
}
