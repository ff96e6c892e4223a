package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.LocalMusic;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists local songs. A song whose id is in selectedIds is shown as already chosen and cannot be
 * clicked. A position in selectedPositions gets its own icon instead.
 */
public class LocalMusicAdapter extends com.zaltatro.android.common.adapter.AbstractListAdapter<LocalMusic> {

	private Context context;
	private LayoutInflater inflater;
	private HashSet<Long> selectedIds;
	private ArrayList<Integer> selectedPositions;

	/**
	 * Both collections are kept by reference, so the caller's later changes show up on the next
	 * redraw without a new adapter.
	 */
	public LocalMusicAdapter(Context context, ArrayList<Integer> positions, HashSet<Long> ids) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.selectedPositions = positions;
		this.selectedIds = ids;


	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * A song whose id is in selectedIds is disabled whatever the base rule says.
	 * areAllItemsEnabled returns false so the list asks here row by row.
	 */
	@Override
	public boolean isEnabled(int position) {
		final LocalMusic music = (LocalMusic) getItem(position);
		return !selectedIds.contains(music.getSongId()) && super.isEnabled(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocalMusicViewHolder cache;
		if (convertView == null) {
			cache = new LocalMusicViewHolder();
			convertView = inflater.inflate(2130903591, null);
			cache.nameText = (TextView) convertView.findViewById(R.id.music_name);
			
			cache.artistText = (TextView) convertView.findViewById(R.id.audio_list_item_artistText);
			cache.statusIcon = (ImageView) convertView.findViewById(R.id.icon);
			cache.selectedMark = (TextView) convertView.findViewById(R.id.music_status_text);
			
			convertView.setTag(cache);
		} else {
			cache = (LocalMusicViewHolder) convertView.getTag();
		}
		final LocalMusic mLocalMusic = (LocalMusic) getItem(position);

		cache.nameText.setText(mLocalMusic.getDisplayName());
		
		if ("m4a".equalsIgnoreCase(mLocalMusic.getFileInfo().getExtension())) {
			cache.artistText.setText(mLocalMusic.getFileInfo().getArtistName());
		} else {
			cache.artistText.setText(mLocalMusic.getFileInfo().getArtistName());
		}
		
		// The id check wins over the position check, so a song in selectedIds never shows the
		// position icon. Every branch sets both the icon and the mark, so a recycled row keeps
		// nothing from its last song. Resource 0 clears the image.
		if (selectedIds.contains(mLocalMusic.getSongId())) {
			cache.statusIcon.setImageResource(2130839409);
			cache.selectedMark.setVisibility(View.VISIBLE);
		} else {
			if (selectedPositions.contains(position)) {
				cache.statusIcon.setImageResource(2130839410);
			} else {
				cache.statusIcon.setImageResource(0);
			}
			cache.selectedMark.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	static final class LocalMusicViewHolder {
		TextView nameText;
		TextView artistText;
		TextView selectedMark;
		ImageView statusIcon;
	}
}
