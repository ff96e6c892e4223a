package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.framework.transfer.AbstractWifiAp;
import com.zaltatro.framework.transfer.core.WifiApProvider;
import com.zaltatro.framework.transfer.wifi.share.ShareFileInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Lists local songs. A song whose id is in sentIds is shown as already sent and cannot be
 * clicked. A position in selectedPositions gets its own icon instead.
 */
public class LocalMusicAdapter extends com.zaltatro.android.common.adapter.AbstractListAdapter<LocalMusic> {

	private Context context;
	private LayoutInflater inflater;
	private HashSet<Long> sentIds;
	private ArrayList<Integer> selectedPositions;
	/** Set for the rows of a phone-to-phone transfer, whose button cancels or deletes a file. */
	private View.OnClickListener actionListener;

	/**
	 * Both collections are kept by reference, so the caller's later changes show up on the next
	 * redraw without a new adapter.
	 */
	public LocalMusicAdapter(Context context, ArrayList<Integer> positions, HashSet<Long> ids) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.selectedPositions = positions;
		this.sentIds = ids;


	}

	/**
	 * Rows of the files moving between phones: songs is the adapter's own list, and each row's
	 * action button carries the file's ShareFileInfo to listener.
	 */
	public LocalMusicAdapter(Context context, List<LocalMusic> songs, View.OnClickListener listener) {
		this(context, new ArrayList<Integer>(), new HashSet<Long>());
		setMusicList((ArrayList<LocalMusic>) songs);
		this.actionListener = listener;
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
	 * A song whose id is in sentIds is disabled whatever the base rule says.
	 * areAllItemsEnabled returns false so the list asks here row by row.
	 */
	@Override
	public boolean isEnabled(int position) {
		final LocalMusic music = getItem(position);
		return !sentIds.contains(music.getFileId()) && super.isEnabled(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocalMusicViewHolder cache;
		if (convertView == null) {
			cache = new LocalMusicViewHolder();
			convertView = inflater.inflate(R.layout.local_music_item, null);
			cache.nameText = (TextView) convertView.findViewById(R.id.music_name);
			
			cache.artistText = (TextView) convertView.findViewById(R.id.audio_list_item_artistText);
			cache.statusIcon = (ImageView) convertView.findViewById(R.id.icon);
			cache.statusText = (TextView) convertView.findViewById(R.id.music_status_text);
			cache.actionButton = (Button) convertView.findViewById(R.id.music_action_btn);
			cache.actionButton.setOnClickListener(actionListener);
			
			convertView.setTag(cache);
		} else {
			cache = (LocalMusicViewHolder) convertView.getTag();
		}
		final LocalMusic music = getItem(position);

		cache.nameText.setText(music.getDisplayName());
		
		if ("m4a".equalsIgnoreCase(music.getKGFile().getExtension())) {
			cache.artistText.setText(music.getKGFile().getArtistName());
		} else {
			cache.artistText.setText(music.getKGFile().getArtistName());
		}
		
		// The id check wins over the position check, so a song in sentIds never shows the
		// position icon. Every branch sets both the icon and the mark, so a recycled row keeps
		// nothing from its last song. Resource 0 clears the image.
		if (sentIds.contains(music.getFileId())) {
			cache.statusIcon.setImageResource(R.drawable.local_music_sent);
			cache.statusText.setVisibility(View.VISIBLE);
		} else {
			if (selectedPositions.contains(position)) {
				cache.statusIcon.setImageResource(R.drawable.local_music_selected);
			} else {
				cache.statusIcon.setImageResource(0);
			}
			cache.statusText.setVisibility(View.GONE);
		}
		cache.actionButton.setVisibility(View.GONE);
		AbstractWifiAp ap = actionListener == null ? null : (AbstractWifiAp) WifiApProvider.obtain(context);
		if (ap != null) {
			ShareFileInfo info = ap.getFileInfo(music.getTransferTag());
			if (info != null) {
				String[] states = context.getResources().getStringArray(R.array.share_file_states);
				cache.statusText.setText(info.getState() == ShareFileInfo.STATE_RUNNING
						? info.getProgress() + "%" : states[info.getState()]);
				cache.statusText.setVisibility(View.VISIBLE);
				cache.actionButton.setTag(info);
				cache.actionButton.setText(info.getState() == ShareFileInfo.STATE_DONE
						? R.string.share_file_delete : R.string.share_file_cancel);
				cache.actionButton.setVisibility(info.getState() == ShareFileInfo.STATE_CANCELLED
						? View.GONE : View.VISIBLE);
			}
		}
		
		return convertView;
	}
	
	static final class LocalMusicViewHolder {
		TextView nameText;
		TextView artistText;
		TextView statusText;
		ImageView statusIcon;
		Button actionButton;
	}
}
