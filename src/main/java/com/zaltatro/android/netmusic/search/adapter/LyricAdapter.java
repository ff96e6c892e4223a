/*
 * Backs the lyric results list. It keeps its own list of Song4LyricSearch rows, appending each
 * page and clearing on a new search, and draws each row with the play mark, singer, optional lyric
 * snippet and the activated state of the selected row. The selection index is kept in step with
 * removals. The menu button first calls onReportAction, which does nothing here, then hands the
 * row to the menu helper.
 */
package com.zaltatro.android.netmusic.search.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.entity.Song4LyricSearch;
import com.zaltatro.android.common.listener.SongMenuListener;
import com.zaltatro.android.common.utils.SongListHelper;

import java.util.ArrayList;

/**
 * The lyric results: name, singer, the lyric snippet, the playing and selected marks and the row menu
 * (the menu button reports onReportAction, then opens the menu for the listener).
 */
public class LyricAdapter extends BaseAdapter {

	private final DelegateFragment fragment;

	/**
	 * Elements are copied in by the constructor and setResults, so later changes to the caller's
	 * list are not seen. getSearchResults returns this live list.
	 */
	private final ArrayList<Song4LyricSearch> results = new ArrayList<Song4LyricSearch>();

	private final SongListHelper.ClickHelper clickHelper;

	private final SongListHelper.MenuHelper menuHelper;

	private final SongMenuListener menuListener;

	/**
	 * -1 means no row is selected.
	 */
	private int selectedPosition = -1;

	/** results, header, footer and emptyView may be null; the views are added to listView. */
	public LyricAdapter(DelegateFragment fragment, ArrayList<Song4LyricSearch> results,
			SongListHelper.ClickHelper clickHelper, SongListHelper.MenuHelper menuHelper, ListView listView,
			View header, View footer, View emptyView, SongMenuListener menuListener) {
		this.fragment = fragment;
		this.clickHelper = clickHelper;
		this.menuHelper = menuHelper;
		this.menuListener = menuListener;
		if (results != null) {
			this.results.addAll(results);
		}
		// The header and footer added here shift list positions, so the index into results is the
		// list position minus the header count.
		if (header != null) {
			listView.addHeaderView(header);
		}
		if (footer != null) {
			listView.addFooterView(footer);
		}
		if (emptyView != null) {
			listView.setEmptyView(emptyView);
		}
	}

	/** Called when a row's menu button is pressed. */
	public void onReportAction(String hash, int index) {
	}

	public int getCoverSize() {
		return fragment.getResources().getDimensionPixelSize(R.dimen.search_cover_size);
	}

	public void clearResults() {
		results.clear();
		selectedPosition = -1;
	}

	public void setResults(ArrayList<Song4LyricSearch> page) {
		results.addAll(page);
	}

	public ArrayList<Song4LyricSearch> getSearchResults() {
		return results;
	}

	public ArrayList<KGSong> getAllSongs() {
		return toKGSongs(results);
	}

	public ArrayList<KGSong> toKGSongs(ArrayList<Song4LyricSearch> songs) {
		// A new list holding the same song objects, typed as KGSong.
		return new ArrayList<KGSong>(songs);
	}

	public void removeItem(int position) {
		// Keeps the selection on the same song. Removing row 2 while row 5 is selected moves the
		// selection to 4, removing the selected row clears it, and removing a row below it changes
		// nothing.
		results.remove(position);
		if (selectedPosition == position) {
			selectedPosition = -1;
		} else if (selectedPosition > position) {
			selectedPosition--;
		}
		notifyDataSetChanged();
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	/** Forgets the selection (the playing mark follows the player). */
	public void reset() {
		// Does not call notifyDataSetChanged, so the old mark stays visible until the next redraw.
		selectedPosition = -1;
	}

	public int getCount() {
		return results.size();
	}

	public Object getItem(int position) {
		return results.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every field, including the lyric's visibility, is set on each
		// bind.
		View row = convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_item, parent, false);
		final Song4LyricSearch song = results.get(position);
		TextView name = (TextView) row.findViewById(R.id.search_item_name);
		name.setText((clickHelper.isPlaying(song) ? "\u25B6 " : "") + song.getDisplayName());
		((TextView) row.findViewById(R.id.search_item_info)).setText(song.getSingerName());
		TextView lyric = (TextView) row.findViewById(R.id.search_item_lyric);
		// A null snippet hides the lyric line.
		lyric.setVisibility(song.getLyric() != null ? View.VISIBLE : View.GONE);
		lyric.setText(song.getLyric());
		row.findViewById(R.id.search_item_cover).setVisibility(View.VISIBLE);
		row.setActivated(position == selectedPosition);
		View menu = row.findViewById(R.id.search_item_menu);
		menu.setVisibility(View.VISIBLE);
		// The listener captures this bind's position and song; a recycled row gets a new listener
		// on its next bind.
		menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onReportAction(song.getHashValue(), position);
				menuHelper.showMenu(v, position, menuListener);
			}
		});
		return row;
	}
}
