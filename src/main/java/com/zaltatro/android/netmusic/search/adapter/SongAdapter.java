/*
 * Holds the song rows, which can mix title rows of item type ITEM_TITLE with songs, and draws
 * them. Titles are bold with no info line. Songs get a play mark when PlaybackServiceUtil matches
 * them to the current song, and an info line that shows either the local label or getExtName().
 */
package com.zaltatro.android.netmusic.search.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.util.ArrayList;

/**
 * The song results: title rows (item type 3) and songs, the playing one marked.
 */
public class SongAdapter extends BaseAdapter {

	public static final int ITEM_TITLE = 3;

	private final LayoutInflater inflater;

	private final ArrayList<KGSong> songs = new ArrayList<KGSong>();

	public SongAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void clearResults() {
		songs.clear();
	}

	public void setResults(ArrayList<KGSong> page) {
		songs.addAll(page);
	}

	/** The songs without the title rows. */
	public KGSong[] getPlayableSongs() {
		// Filters out the title rows so that indexes follow playback order: rows title, A, title,
		// B give [A, B].
		ArrayList<KGSong> playable = new ArrayList<KGSong>();
		for (KGSong song : songs) {
			if (song.getItemType() != ITEM_TITLE) {
				playable.add(song);
			}
		}
		return playable.toArray(new KGSong[playable.size()]);
	}

	public int getCount() {
		return songs.size();
	}

	public KGSong getItem(int position) {
		return songs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(R.layout.search_list_item, parent, false);
		KGSong song = songs.get(position);
		TextView name = (TextView) row.findViewById(R.id.search_item_name);
		TextView info = (TextView) row.findViewById(R.id.search_item_info);
		boolean title = song.getItemType() == ITEM_TITLE;
		// Title rows never get the play mark, even if they would match the current song.
		boolean playing = !title && PlaybackServiceUtil.comparePlaySongAndInputSong(song);
		name.setText((playing ? "\u25B6 " : "") + song.getDisplayName());
		name.setTypeface(null, title ? Typeface.BOLD : Typeface.NORMAL);
		// The info text is still set on title rows, but it stays hidden.
		info.setVisibility(title ? View.GONE : View.VISIBLE);
		info.setText(song.isLocal() ? parent.getContext().getString(R.string.search_song_local) : song.getExtName());
		return row;
	}
}
