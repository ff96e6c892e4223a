/*
 * Shows a singer's KGSong list as singer_song_item rows with name and singer, colouring the row
 * whose hash matches the playing song and showing a progress mark on the tapped row until that
 * song plays. The owner sets the state through setClickedPosition, setPlayingSong and
 * clearPlayingState; none of these notify, so the owner refreshes the list afterwards. Each row's
 * more button calls showMenu, which fills a PopupMenu through ListMenuHelper and hands the chosen
 * item to the MenuHelper with the position and anchor view. init must run before the first
 * getView, since it creates the inflater.
 */
package com.zaltatro.android.netmusic.bills.adapter;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.delegate.ListDelegate;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.utils.ListMenuHelper;

import java.util.ArrayList;

/**
 * The singer page's songs: name and singer, the song playing marked, a wait mark on the tapped row
 * until it plays, and each row's menu (its more button or a long press) handed to the list's menu
 * helper.
 */
public class SingerSongAdapter extends BaseAdapter {

	private final DelegateFragment fragment;
	private final ListDelegate.MenuHelper menuHelper;
	private final ListMenuHelper listMenuHelper;
	private final ArrayList<KGSong> songs = new ArrayList<KGSong>();
	private LayoutInflater inflater;
	/**
	 * Adapter position of the tapped row awaiting playback; -1 means none.
	 */
	private int clickedPosition = -1;
	/**
	 * Hash of the song playing, compared case-insensitively; null means none is marked.
	 */
	private String playingHash;

	/**
	 * Only the fragment and the two menu helpers are kept from these arguments.
	 */
	public SingerSongAdapter(DelegateFragment fragment, boolean editable, Object extra,
			ListDelegate.MenuHelper menuHelper, Object listener, ListMenuHelper listMenuHelper) {
		this.fragment = fragment;
		this.menuHelper = menuHelper;
		this.listMenuHelper = listMenuHelper;
	}

	/**
	 * Must be called before getView, which inflates rows with this inflater.
	 */
	public void init() {
		inflater = LayoutInflater.from(fragment.getContext());
	}

	/** Opens the menu of the song at position, on its row. */
	public void showMenu(final int position) {
		ListView listView = fragment.getListDelegate().getListView();
		// Maps the adapter position to a child index: position plus header rows minus the first
		// visible position, e.g. position 5, one header, first visible 3 gives child 3. A row
		// scrolled off screen gives null and the popup anchors on the list itself.
		View row = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
		final View anchor = row != null ? row : listView;
		PopupMenu popup = new PopupMenu(fragment.getContext(), anchor);
		listMenuHelper.fillSongMenu(popup.getMenu(), getItem(position));
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				menuHelper.onMenuItemClick(item, position, anchor);
				return true;
			}
		});
		popup.show();
	}

	public ArrayList<KGSong> getSongList() {
		return songs;
	}

	public KGSong[] getSongs() {
		// Returns a new array each call; later changes to the list do not reach it.
		return songs.toArray(new KGSong[songs.size()]);
	}

	/**
	 * Appends without notifying; a null list is ignored.
	 */
	public void addSongs(ArrayList<KGSong> list) {
		if (list != null) {
			songs.addAll(list);
		}
	}

	public void clear() {
		songs.clear();
		// The wait mark is reset too, so it cannot land on a song loaded later at the same
		// position.
		clickedPosition = -1;
		notifyDataSetChanged();
	}

	public void setClickedPosition(int position) {
		clickedPosition = position;
	}

	public void clearPlayingState() {
		playingHash = null;
		clickedPosition = -1;
	}

	public void setPlayingSong(String hash, String extName) {
		playingHash = hash;
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public KGSong getItem(int position) {
		return position >= 0 && position < songs.size() ? songs.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.singer_song_item, parent, false);
		}
		// Reads the list directly, so position must be in range.
		KGSong song = songs.get(position);
		// A row counts as playing when its hash equals playingHash ignoring case; a null
		// playingHash marks none.
		boolean playing = playingHash != null && playingHash.equalsIgnoreCase(song.getHashValue());
		TextView name = (TextView) convertView.findViewById(R.id.song_item_name);
		name.setText(song.getSongName());
		name.setTextColor(fragment.getResources().getColor(playing ? R.color.list_row_playing : R.color.list_row_text));
		((TextView) convertView.findViewById(R.id.song_item_singer)).setText(song.getSingerName());
		// The progress mark shows only on the tapped row and only until that row becomes the
		// playing one.
		convertView.findViewById(android.R.id.progress).setVisibility(
				position == clickedPosition && !playing ? View.VISIBLE : View.INVISIBLE);
		// The listener is set on every bind because a recycled row would otherwise open the menu
		// of the position it showed before.
		convertView.findViewById(R.id.song_item_more).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMenu(position);
			}
		});
		return convertView;
	}
}
