/*
 * Shows songs that can be downloaded, one row each with title, format, artist, speed and a
 * progress bar, plus a button whose tag is a DownloadFileEntity built from the song. That tag
 * tells the click listener passed to the constructor which file to fetch. For each row, getView
 * asks the download manager for the task keyed by the song's file path. It maps the task's status
 * code onto the button text and background, the progress and the speed. Rows are recycled through
 * a view holder kept in the view's tag, so the fields a status may change are reset before the
 * status is applied.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.common.skin.SkinDrawableHelper;
import com.zaltatro.framework.download.data.model.DownloadFileEntity;
import com.zaltatro.framework.download.data.model.DownloadTaskInfo;
import com.zaltatro.framework.download.manager.DownloadManager;
import com.zaltatro.framework.download.manager.DownloadManagerFactory;
import com.zaltatro.framework.download.manager.LocalDownloadManager;

public class MusicDownloadAdapter extends com.zaltatro.android.common.adapter.AbstractListAdapter<LocalMusic> {

	private Context context;
	private LayoutInflater inflater;
	private View.OnClickListener clickListener;
	private DownloadManager downloadManager;

	public MusicDownloadAdapter(Context context, View.OnClickListener clickListener) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Fetched once per adapter. getView casts it to LocalDownloadManager, so the factory must
		// return that type here or binding throws.
		downloadManager = DownloadManagerFactory.getInstance(this.context);
		this.clickListener = clickListener;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the list cannot tell rows apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadViewHolder cache;
		if (convertView == null) {
			cache = new DownloadViewHolder();
			convertView = inflater.inflate(R.layout.music_download_item, null);
			cache.titleText = (TextView) convertView.findViewById(R.id.song_title);
			cache.progressBar = (ProgressBar) convertView.findViewById(R.id.music_receive_progress);
			cache.sizeText = (TextView) convertView.findViewById(R.id.file_size);
			cache.artistText = (TextView) convertView.findViewById(R.id.artist);
			cache.speedText = (TextView) convertView.findViewById(R.id.transfer_speed);
			cache.actionButton = (Button) convertView.findViewById(R.id.local_download_btn);
			// Set only when the row is created. The DownloadFileEntity tag, rewritten on every
			// bind, is what tells the listener which song was clicked.
			cache.actionButton.setOnClickListener(clickListener);
			convertView.setTag(cache);
		} else {
			cache = ((DownloadViewHolder) convertView.getTag());
			// A recycled row may still hold another song's progress, and only status 2 writes
			// progress again below.
			cache.progressBar.setProgress(0);
		}

		final LocalMusic song = getItem(position);
		cache.titleText.setText(song.getDisplayName());
		// The size field shows the upper-cased extension, so an extension of "mp3" shows as "MP3".
		cache.sizeText.setText(song.getFileInfo().getExtension().toUpperCase());
		if ("m4a".equalsIgnoreCase(song.getFileInfo().getExtension())) {
			cache.artistText.setText(song.getFileInfo().getArtistName());
		} else {
			cache.artistText.setText(song.getFileInfo().getArtistName());
		}

		// Cleared on every bind because only status 2 writes a speed.
		cache.speedText.setText("");

		// Tasks are looked up by file path. A null result leaves the default download label and
		// skin background set just below.
		DownloadTaskInfo info = ((LocalDownloadManager) downloadManager).getTaskInfo(song.getFilePath());

		DownloadFileEntity fileEntity = new DownloadFileEntity(song.getFilePath(), song.getDisplayName(), song.getFileInfo().getExtension());
		// The entity is rebuilt on every bind so a recycled button never carries the previous
		// song's file.
		cache.actionButton.setTag(fileEntity);
		cache.actionButton.setText(R.string.music_download);
		cache.actionButton.setBackgroundDrawable(SkinDrawableHelper.getButtonBackground(context));
		// Status 1 changes only the label, status 3 changes the label and background, and any
		// other status keeps the defaults.
		if (info != null) {
			if (info.getStatus() == 1) {
				cache.actionButton.setText(R.string.music_downloading);
			} else if (info.getStatus() == 2) {
				cache.actionButton.setText(R.string.music_downloading);
				cache.progressBar.setProgress(info.getProgress());
				cache.actionButton.setBackgroundColor(0xFF6CB73E);
				// The speed gets a "K/S" suffix, so a speed of 128 shows as "128K/S".
				cache.speedText.setText(info.getSpeed() + "K/S");
			} else if (info.getStatus() == 3) {
				cache.actionButton.setText(R.string.music_downloaded);
				cache.actionButton.setBackgroundColor(0xFF878787);
			}
		}

		return convertView;
	}

	static final class DownloadViewHolder {
		TextView titleText;
		TextView artistText;
		TextView sizeText;
		TextView speedText;
		ProgressBar progressBar;
		Button actionButton;
	}

}
