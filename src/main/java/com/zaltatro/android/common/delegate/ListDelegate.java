package com.zaltatro.android.common.delegate;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Drives a screen's song list (the ListView with id android.R.id.list) and hands row taps and row
 * menu choices to its callback. While the screen's edit mode is on, a tap selects the row instead.
 */
public class ListDelegate {

	public interface Callback {
		void onListItemClick(ListView listView, View view, int position, long id);

		default void onHeaderClick(int head) {
		}

		default boolean isMenuEnabled(int index) {
			return true;
		}

		default void onMenuItemClick(MenuItem item, int position, View view) {
		}
	}

	/** Hands a row menu's choice to the callback when its menu is enabled. */
	public class MenuHelper {
		public void onMenuItemClick(MenuItem item, int position, View view) {
			if (mCallback != null && mCallback.isMenuEnabled(position)) {
				mCallback.onMenuItemClick(item, position, view);
			}
		}
	}

	private final Callback mCallback;

	private final MenuHelper mMenuHelper = new MenuHelper();

	private ListView mListView;

	public ListDelegate(Callback callback) {
		mCallback = callback;
	}

	/** Finds the list under root; a row tap reaches the callback with the header rows counted. */
	void init(View root, final EditModeDelegate editModeDelegate) {
		mListView = (ListView) root.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (editModeDelegate != null && editModeDelegate.isEditMode()) {
					editModeDelegate.onSelectionChanged();
				} else if (mCallback != null) {
					mCallback.onListItemClick(mListView, view, position, id);
				}
			}
		});
	}

	public ListView getListView() {
		return mListView;
	}

	public MenuHelper getMenuHelper() {
		return mMenuHelper;
	}

	public void setListAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	public void addFooterView(View view) {
		mListView.addFooterView(view);
	}

	public void addFooterView(View view, Object data, boolean selectable) {
		mListView.addFooterView(view, data, selectable);
	}

	public void addFooterView(ListView listView, View view) {
		listView.addFooterView(view);
	}

	public void removeFooterView(View view) {
		mListView.removeFooterView(view);
	}

	public void removeFooterView(ListView listView, View view) {
		listView.removeFooterView(view);
	}
}
