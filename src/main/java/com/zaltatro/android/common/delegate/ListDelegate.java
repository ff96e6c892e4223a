package com.zaltatro.android.common.delegate;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Drives a screen's song list (the ListView with id android.R.id.list) and hands row taps to its
 * callback.
 */
public class ListDelegate {

	public interface Callback {
		void onListItemClick(ListView listView, View view, int position, long id);
	}

	private final Callback mCallback;

	private ListView mListView;

	public ListDelegate(Callback callback) {
		mCallback = callback;
	}

	/** Finds the list under root; a row tap reaches the callback with the header rows counted. */
	void init(View root) {
		mListView = (ListView) root.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mCallback != null) {
					mCallback.onListItemClick(mListView, view, position, id);
				}
			}
		});
	}

	public ListView getListView() {
		return mListView;
	}
}
