/*
 * Keeps an online list's songs in one ArrayList and shows each song as a single text row with its
 * display name. setSongs replaces the list and addSongs appends to it. Neither one notifies the
 * list view, so callers call notifyDataSetChanged afterwards.
 */
package com.zaltatro.android.netmusic.bills.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatro.android.common.entity.KGSong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of an online song list: one line per song with its display name.
 */
public class BillsSongAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<KGSong> songs = new ArrayList<KGSong>();

	public BillsSongAdapter(Context context) {
		this.context = context;
	}

	/**
	 * A null array just empties the list, which is how callers clear it.
	 */
	public void setSongs(KGSong[] list) {
		songs.clear();
		if (list != null) {
			songs.addAll(Arrays.asList(list));
		}
	}

	public void addSongs(List<KGSong> list) {
		songs.addAll(list);
	}

	/**
	 * Returns a new array on each call, so changing it does not touch the adapter's list.
	 */
	public KGSong[] getSongs() {
		return songs.toArray(new KGSong[songs.size()]);
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public KGSong getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever setSongs or addSongs changes the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when there is no recycled view to reuse, and its text is
		// rewritten on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(songs.get(position).getDisplayName());
		return convertView;
	}
}
