/*
 * Adapter for the Bluetooth screen's song list. Each row shows a title, format, artist and a
 * checkbox whose checked state SelectionHelper gives by position. The checkbox carries its
 * position as a tag and sends clicks to the listener passed to the constructor, which updates the
 * selection. Item ids are the songs' local ids. getAllIds and getAllPositions give the whole list
 * in matching order for SelectionHelper.selectAll.
 */
package com.zaltatro.android.mediatransfer.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.app.selection.SelectionHelper;
import com.zaltatro.android.common.adapter.AbstractListAdapter;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.common.skin.SkinColors;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.util.ArrayList;

public class BluetoothMusicAdapter extends AbstractListAdapter<LocalMusic> {

	private Context context;
	public LayoutInflater inflater;
	private final String headerTitle;
	private final String headerSubtitle;
	private final String footerText;
	/**
	 * The first index that PlaybackServiceUtil matches to the playing song. It is 0 during net
	 * play or for a null or empty list, and it stays at the default 0 when no song matches.
	 */
	private int playingPosition;
	/**
	 * Set on every row's checkbox when the row is created.
	 */
	private View.OnClickListener selectListener;

	public BluetoothMusicAdapter(Context context,
			ArrayList<LocalMusic> audios, View.OnClickListener listener) {
		super(audios);
		this.context = context;
		headerTitle = context.getString(R.string.bluetooth_header_title);
		headerSubtitle = context.getString(R.string.bluetooth_header_subtitle);
		footerText = context.getString(R.string.bluetooth_footer);
		this.selectListener = listener;

		if (audios != null && audios.size() > 0) {
			if (PlaybackServiceUtil.isNetPlay()) {
				playingPosition = 0;
			} else {
				int end = audios.size();
				for (int i = 0; i < end; ++i) {
					if (PlaybackServiceUtil.comparePlaySongAndInputSong(audios.get(i))) {
						playingPosition = i;
						break;
					}
				}
			}
		} else {
			playingPosition = 0;
		}
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public long getItemId(int position) {
		// Returns the song's local id, which the screen's row-click handler passes to
		// SelectionHelper.
		return getItem(position).getLocalId();
	}

	/**
	 * Index i holds the local id of item i, so the array lines up entry by entry with
	 * getAllPositions.
	 */
	public long[] getAllIds() {
		long[] ids = new long[getDataList().size()];
		for (int index = 0; index < getDataList().size(); index++) {
			ids[index] = getDataList().get(index)
					.getLocalId();
		}
		return ids;
	}

	/**
	 * Returns 0 through size minus 1, for example {0, 1, 2} for three songs, or an empty array for
	 * an empty list.
	 */
	public int[] getAllPositions() {
		int[] positions = new int[getDataList().size()];
		for (int index = 0; index < getDataList().size(); index++) {
			positions[index] = index;
		}
		return positions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BluetoothViewHolder cache;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bluetooth_music_item, null);
			cache = new BluetoothViewHolder();
			cache.icon = ((ImageView) convertView
					.findViewById(R.id.audio_list_item_icon));
			cache.formatText = ((TextView) convertView
					.findViewById(R.id.audio_list_item_formatText));
			cache.titleText = ((TextView) convertView
					.findViewById(R.id.text_name));
			cache.checkBox = ((CheckBox) convertView
					.findViewById(R.id.audio_list_item_checkbox));
			// Attached once per created row. The position tag below, rewritten on each bind, tells
			// the listener which song a click belongs to.
			cache.checkBox.setOnClickListener(selectListener);
			cache.artistText = ((TextView) convertView
					.findViewById(R.id.audio_list_item_artistText));
			convertView.setTag(cache);
		} else {
			cache = (BluetoothViewHolder) convertView.getTag();
		}
		LocalMusic audio = getItem(position);
		cache.titleText.setText(audio.getDisplayName());
		// The checked state and the tag are set on every bind, so a recycled row shows this
		// position's selection, not the last one's.
		cache.checkBox.setChecked(SelectionHelper.isSelected(position));
		cache.checkBox.setTag(Integer.valueOf(position));
		cache.formatText.setText(audio.getFileInfo().getExtension());

		if ("m4a".equalsIgnoreCase(audio.getFileInfo().getExtension())) {
			cache.artistText.setText(audio.getFileInfo().getArtistName());
		} else {
			cache.artistText.setText(audio.getFileInfo().getArtistName());
		}

		// The skin's text color is applied on each bind, so a new skin shows once rows are bound
		// again.
		cache.titleText.setTextColor(SkinColors.getPrimaryTextColor());
		cache.icon.setVisibility(View.VISIBLE);
		cache.icon.setVisibility(View.GONE);
		return convertView;
	}

	static class BluetoothViewHolder {
		ImageView icon;
		CheckBox checkBox;
		TextView titleText;
		TextView artistText;
		TextView formatText;
	}

}
