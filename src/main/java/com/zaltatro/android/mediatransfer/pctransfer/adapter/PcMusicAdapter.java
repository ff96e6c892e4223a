/*
 * Binds each PcMusic to a list row showing its name, artist, size in megabytes, a status icon and
 * a progress bar. Rows are recycled through a ViewHolder stored as the view's tag.
 */
package com.zaltatro.android.mediatransfer.pctransfer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.adapter.AbstractListAdapter;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;

import java.text.DecimalFormat;

public class PcMusicAdapter extends AbstractListAdapter<PcMusic> {

	/**
	 * Caches the row's child views so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		public TextView nameView;
		public TextView artistView;
		public TextView sizeView;
		public ImageView statusIcon;
		public ProgressBar progressBar;
	}

	private Context context;
	private DecimalFormat format;

	public PcMusicAdapter(Context context) {
		this.context = context;
		// Always two decimals, e.g. 1.5 is shown as "1.50".
		format = new DecimalFormat("0.00");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder cache;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.kge_local_pc_music_item, null);
			cache = new ViewHolder();
			cache.nameView = (TextView) convertView.findViewById(R.id.kgb_pc_name_text);
			cache.artistView = (TextView) convertView.findViewById(R.id.kgb_pc_artist_name_text);
			cache.sizeView = (TextView) convertView.findViewById(R.id.kgb_pc_file_size_text);
			cache.progressBar = (ProgressBar) convertView.findViewById(R.id.kgb_pc_transfer_progressbar);
			cache.statusIcon = (ImageView) convertView.findViewById(R.id.kgb_pc_status);

			// Storing the holder as the tag lets the else branch recover it when the row is
			// recycled.
			convertView.setTag(cache);
		} else {
			cache = (ViewHolder) convertView.getTag();
		}

		PcMusic item = getItem(position);
		cache.nameView.setText(item.name);
		cache.artistView.setText(item.artist);

		// Divides by 1,048,576: a fileSize of 5,242,880 gives 5.0, shown as "5.00M".
		double filesize = item.fileSize / (double) (1024 * 1024);
		cache.sizeView.setText(format.format(filesize) + "M");

		// Reset on every bind because status 3 switches to another color, and a recycled row would
		// otherwise keep it.
		cache.nameView.setTextColor(context.getResources().getColor(R.color.kge_commen_text_color_2));

		// status: 0 transferring, 1 success, 2 error, 3 error (highlighted)
		if (item.status == 0) {
			cache.statusIcon.setImageResource(R.drawable.ic_local_pc_transfering);
			// A zero size would divide by zero, so the bar stays at 0.
			if (item.fileSize == 0) {
				cache.progressBar.setProgress(0);
			} else {
				// Percentage received, e.g. a transferredSize of 2,621,440 out of 5,242,880 gives
				// 50.
				cache.progressBar.setProgress((int) (item.transferredSize * 100 / item.fileSize));
			}
		} else if (item.status == 1) {
			cache.statusIcon.setImageResource(R.drawable.ic_local_pc_transfer_success);
			cache.progressBar.setProgress(100);
		} else if (item.status == 2) {
			cache.statusIcon.setImageResource(R.drawable.ic_local_pc_transfer_error);
			cache.progressBar.setProgress(100);
		} else if (item.status == 3) {
			// Status 3 differs from 2 only by an empty bar and the other name color. A status
			// outside 0 to 3 keeps the icon and progress left from the row's earlier use.
			cache.statusIcon.setImageResource(R.drawable.ic_local_pc_transfer_error);
			cache.progressBar.setProgress(0);
			cache.nameView.setTextColor(context.getResources().getColor(R.color.kge_commen_text_color_3));
		}
		return convertView;
	}

}
