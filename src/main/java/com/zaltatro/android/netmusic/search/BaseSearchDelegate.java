package com.zaltatro.android.netmusic.search;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.common.utils.DeviceIdUtil;
import com.zaltatro.common.statistics.StatisSender;
import com.zaltatro.framework.statistics.easytrace.entity.SearchTraceRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One result tab of SearchMainFragment: its list, the loading, error, no-result and footer ("more",
 * progress) views of its ids, and its paging. A search runs on the fragment's work looper: the subclass
 * requests the next page in onSearchCompleted(sequence) and drops the answer when a newer search has
 * started (searchSequence).
 */
public abstract class BaseSearchDelegate {

	/** Results per page the delegates request. */
	public static final int PAGE_SIZE = 20;

	protected final SearchMainFragment fragment;

	/** The last page asked for (0 before the first). */
	protected int page;

	protected Integer searchSequence = 0;

	protected ListView listView;

	/** The no-result view's text. */
	protected TextView tipView;

	/** The shared songs of a first page, one list for all tabs (SearchMainFragment). */
	protected final ArrayList<KGSong> sharedSongs;

	private View loadingView, errorView, moreView, progressView, noResultView, footerView;

	private TextView pageCountView;

	private Handler workHandler;

	public BaseSearchDelegate(SearchMainFragment fragment) {
		this.fragment = fragment;
		sharedSongs = fragment.sharedSongs;
	}

	protected void initViews() {
		listView = (ListView) fragment.findViewById(getListViewId());
		loadingView = fragment.findViewById(getLoadingViewId());
		errorView = fragment.findViewById(getErrorViewId());
		moreView = fragment.findViewById(getMoreViewId());
		progressView = fragment.findViewById(getProgressViewId());
		noResultView = fragment.findViewById(getNoResultViewId());
		footerView = (View) moreView.getParent();
		tipView = (TextView) noResultView.findViewById(R.id.search_tip_text);
		pageCountView = (TextView) ((View) listView.getParent()).findViewById(R.id.search_page_count);
		workHandler = new Handler(fragment.getWorkLooper());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BaseSearchDelegate.this.onItemClick(listView, view, position, id);
			}
		});
		errorView.findViewById(R.id.search_retry).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRetry();
			}
		});
		moreView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
	}

	protected abstract int getLoadingViewId();

	protected abstract int getErrorViewId();

	protected abstract int getMoreViewId();

	protected abstract int getProgressViewId();

	protected abstract int getNoResultViewId();

	/** The string shown when a search finds nothing. */
	protected abstract int getEmptyTipViewId();

	protected abstract int getListViewId();

	/** The delegate's own page figure; requests and footers count PAGE_SIZE. */
	protected int getPageSize() {
		return PAGE_SIZE;
	}

	protected abstract boolean hasMoreResults();

	protected abstract boolean supportsLoadMore();

	/** Starts a new search of fragment.keyword from its first page. */
	protected void restartSearch() {
		final int sequence;
		synchronized (this) {
			searchSequence = searchSequence + 1;
			sequence = searchSequence;
		}
		workHandler.post(new Runnable() {
			public void run() {
				page = 0;
				onSearchCompleted(sequence);
			}
		});
	}

	/** Requests the next page on the work looper; a sequence older than searchSequence is stale. */
	protected void onSearchCompleted(int currentSequence) {
	}

	private void loadMore() {
		if (!supportsLoadMore() || !hasMoreResults() || fragment.isLoading) {
			return;
		}
		moreView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		setLoadingState(true);
		final int sequence = searchSequence;
		workHandler.post(new Runnable() {
			public void run() {
				onSearchCompleted(sequence);
			}
		});
	}

	protected void onRetry() {
		errorView.setVisibility(View.GONE);
	}

	/** Highlights the tapped row, unless shouldHandleClick leaves that to the subclass. */
	protected void onItemClick(ListView listView, View view, int position, long id) {
		if (shouldHandleClick(position)) {
			fragment.highlightItem(position);
		}
	}

	protected boolean shouldHandleClick(int position) {
		return true;
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	public void registerReceivers() {
	}

	public void unregisterReceivers() {
	}

	protected void bindAdapter(ListAdapter adapter) {
		if (listView.getAdapter() != adapter) {
			listView.setAdapter(adapter);
		}
	}

	/** True while a page after the current one holds results. */
	protected boolean shouldLoadMore(long total) {
		return total > (long) page * PAGE_SIZE;
	}

	protected void logSearchEvent(SearchTraceRecord record) {
		StatisSender.send(record);
	}

	protected void setLoadingState(boolean loading) {
		fragment.isLoading = loading;
	}

	/** True while no tab has filled the shared songs of this search. */
	protected boolean isSharedListAvailable() {
		return sharedSongs.isEmpty();
	}

	protected void showSearchHint() {
		fragment.resultContainer.setVisibility(View.VISIBLE);
	}

	protected void hideProgress() {
		loadingView.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
	}

	protected void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		noResultView.setVisibility(View.GONE);
		footerView.setVisibility(View.GONE);
		pageCountView.setVisibility(View.GONE);
	}

	protected void showErrorView() {
		loadingView.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
		noResultView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
	}

	protected void showEmptyView() {
		tipView.setText(getEmptyTipViewId());
		showNoResultView();
	}

	protected void showNoResultView() {
		loadingView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		noResultView.setVisibility(View.VISIBLE);
	}

	protected void showFooter() {
		footerView.setVisibility(View.VISIBLE);
	}

	protected void hideFooter() {
		footerView.setVisibility(View.GONE);
	}

	protected void showMoreView() {
		footerView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
		moreView.setVisibility(View.VISIBLE);
	}

	/** Hides "more" once the last page is in. */
	protected void updateFooter() {
		if (!hasMoreResults()) {
			moreView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
		}
	}

	protected void updatePageCount(long total) {
		long pages = (total + PAGE_SIZE - 1) / PAGE_SIZE;
		pageCountView.setText(pageCountView.getContext().getString(R.string.search_page_count, total, pages));
		pageCountView.setVisibility(View.VISIBLE);
	}

	/**
	 * The shared songs of an answer's first page: its "header" array of {filename, hash}, tagged with
	 * source; empty without one.
	 */
	public static ArrayList<KGSong> parseHeaderItems(JSONObject json, String source) {
		ArrayList<KGSong> items = new ArrayList<KGSong>();
		JSONArray header = json.optJSONArray("header");
		for (int i = 0; header != null && i < header.length(); i++) {
			JSONObject item = header.optJSONObject(i);
			if (item != null && !TextUtils.isEmpty(item.optString("hash"))) {
				KGSong song = new KGSong(source);
				song.setDisplayName(DeviceIdUtil.truncateName(item.optString("filename")));
				song.setHashValue(item.optString("hash"));
				items.add(song);
			}
		}
		return items;
	}

	/** The answer's "correction" of keyword, or null when it has none or the same word. */
	public static String parseCorrection(JSONObject json, String keyword) {
		String correction = json.optString("correction");
		return TextUtils.isEmpty(correction) || correction.equalsIgnoreCase(keyword) ? null : correction;
	}

	/** The answer's "extras" object, or null. */
	public static JSONObject parseSearchExtras(JSONObject json) {
		return json.optJSONObject("extras");
	}
}
