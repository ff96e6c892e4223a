/*
 * Runs the search screen. onViewCreated wires up the input box, the search button and the three
 * tabs, then builds one delegate per tab and has each bind its views and register receivers.
 * search() trims the keyword, stores it and the source flag in public fields that the delegates
 * read, clears the shared songs and restarts every delegate. onResume, onPause and onDestroyView
 * forward to the same delegate array, which onViewCreated fills before any of them can run.
 */
package com.zaltatro.android.netmusic.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.common.network.HttpRequestClient;
import com.zaltatro.common.statistics.StatisSender;
import com.zaltatro.framework.netmusic.search.request.SearchCacheCallback;
import com.zaltatro.framework.netmusic.search.request.SearchCmdRequest;

import java.util.ArrayList;

/**
 * The search screen: a keyword searches songs, MVs and lyrics at once, each in its tab (one
 * BaseSearchDelegate each). Opening it refreshes the hot keywords of the search command in SearchCache.
 */
public class SearchMainFragment extends DelegateFragment {

	/**
	 * Set by search() before the delegates restart; SongSearchDelegate reads it when it builds its
	 * request.
	 */
	public String keyword;

	/**
	 * Volatile so that a write from one thread is seen by the others: search() sets it and a
	 * delegate clears it once its results are accepted.
	 */
	public volatile boolean isLoading;

	/** Where the search came from: 1 typed, 0 retried. */
	public int sourceTag;

	/** The tabs and their pages, hidden until the first search. */
	public View resultContainer;

	/** The highlighted row of the current tab. */
	public int highlightTarget = -1;

	/** The shared songs of the current search. */
	final ArrayList<KGSong> sharedSongs = new ArrayList<KGSong>();

	private BaseSearchDelegate[] delegates;

	/**
	 * TABS, PAGES and LISTS line up by index: 0 is songs, 1 is MVs and 2 is lyrics.
	 */
	private static final int[] TABS = { R.id.search_tab_song, R.id.search_tab_mv, R.id.search_tab_lyric };

	private static final int[] PAGES = { R.id.search_page_song, R.id.search_page_mv, R.id.search_page_lyric };

	private static final int[] LISTS = { R.id.songsearch_listview_main, R.id.listview_mv,
			R.id.lyricsearch_listview_main };

	/**
	 * Index into TABS, PAGES and LISTS; highlightItem uses it to find the list of the visible tab.
	 */
	private int currentTab;

	private EditText input;

	private TextView sharedView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_main_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle(R.string.search_title);
		getTitleDelegate().setMenuVisible(false);
		input = (EditText) view.findViewById(R.id.search_input);
		sharedView = (TextView) view.findViewById(R.id.search_shared_songs);
		resultContainer = view.findViewById(R.id.search_result_container);
		view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search(input.getText().toString());
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; returning false leaves every
				// other action to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(input.getText().toString());
					return true;
				}
				return false;
			}
		});
		for (int i = 0; i < TABS.length; i++) {
			final int tab = i;
			view.findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectTab(tab);
				}
			});
		}
		// Same order as TABS, PAGES and LISTS.
		delegates = new BaseSearchDelegate[] { new SongSearchDelegate(this), new MvSearchDelegate(this),
				new LyricSearchDelegate(this) };
		// Each delegate binds its views and starts its receivers here; onDestroyView unregisters
		// the same receivers.
		for (BaseSearchDelegate delegate : delegates) {
			delegate.initViews();
			delegate.registerReceivers();
		}
		selectTab(0);
		refreshHotKeywords();
	}

	/** Searches the keyword in all tabs; an empty one is refused. */
	public void search(String text) {
		// A null becomes empty and surrounding spaces are dropped, so "  love " searches "love"
		// while "   " is refused with a toast.
		String word = text == null ? "" : text.trim();
		if (TextUtils.isEmpty(word)) {
			showToast(R.string.search_keyword_empty);
			return;
		}
		// The fields are set before the delegates restart because the delegates read keyword and
		// sourceTag when they fetch.
		input.setText(word);
		keyword = word;
		sourceTag = 1;
		// Clearing the list and showing it hides the shared view, since an empty list gives GONE.
		// The song delegate refills it from its first page.
		sharedSongs.clear();
		showSharedSongs(sharedSongs);
		resultContainer.setVisibility(View.VISIBLE);
		isLoading = true;
		for (BaseSearchDelegate delegate : delegates) {
			delegate.showLoadingView();
			delegate.restartSearch();
		}
	}

	public void selectTab(int tab) {
		// Only visibility and the selected state change; the delegates and their results stay as
		// they are.
		currentTab = tab;
		for (int i = 0; i < PAGES.length; i++) {
			getView().findViewById(PAGES[i]).setVisibility(i == tab ? View.VISIBLE : View.GONE);
			getView().findViewById(TABS[i]).setSelected(i == tab);
		}
	}

	private void refreshHotKeywords() {
		final SearchCmdRequest request = new SearchCmdRequest(getActivity());
		// The request is built here with the activity, but it is sent on the work looper's thread
		// rather than the caller's.
		new Handler(getWorkLooper()).post(new Runnable() {
			public void run() {
				SearchCacheCallback callback = new SearchCacheCallback();
				try {
					HttpRequestClient.getInstance().request(request, callback);
					callback.getResponseData(null);
				} catch (Exception e) {
					// the cached keywords stay
				}
			}
		});
	}

	public String getSourcePath() {
		return "搜索";
	}

	public void showSharedSongs(ArrayList<KGSong> songs) {
		StringBuilder names = new StringBuilder();
		for (KGSong song : songs) {
			// Joins the display names with newlines and no trailing newline, so A and B give
			// "A\nB".
			names.append(names.length() > 0 ? "\n" : "").append(song.getDisplayName());
		}
		sharedView.setText(names);
		sharedView.setVisibility(songs.isEmpty() ? View.GONE : View.VISIBLE);
	}

	public void refreshView() {
		resultContainer.invalidate();
	}

	/** Statistics of a row action: 1 play, 2 download, 3 add, 4 share, 5 MV, 6 menu. */
	public void reportAction(int code, String name, int position, int count) {
		// Sends one space-separated line; for example, code 1, name "Song", position 3 and count 1
		// give "SearchAction 1 Song 3 1".
		StatisSender.send("SearchAction " + code + " " + name + " " + position + " " + count);
	}

	/** Marks the row at position of the current tab. */
	public void highlightItem(int position) {
		// Single-choice mode is set first because ListView marks no row while its choice mode is
		// none. position is a list position, so any header rows are counted.
		highlightTarget = position;
		ListView list = (ListView) getView().findViewById(LISTS[currentTab]);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(position, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		for (BaseSearchDelegate delegate : delegates) {
			delegate.onResume();
		}
	}

	@Override
	public void onPause() {
		// The delegates pause before the fragment's own onPause, the reverse of the order in
		// onResume.
		for (BaseSearchDelegate delegate : delegates) {
			delegate.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Receivers are dropped before the fragment's view goes away; they are the same ones
		// registered in onViewCreated.
		for (BaseSearchDelegate delegate : delegates) {
			delegate.unregisterReceivers();
		}
		super.onDestroyView();
	}
}
