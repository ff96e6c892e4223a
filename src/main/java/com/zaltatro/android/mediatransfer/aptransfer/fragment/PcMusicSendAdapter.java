/*
 * Lists PcMusic items moving to or from a PC. Each row shows a name, a status icon and label, a
 * progress bar, and three layouts whose visibility follows the item's numeric status. A click on
 * the receive-done layout passes the song and its position to the MusicActionListener's onPlay. A
 * click on the action layout passes the song to onSend. One selected position, set and read by
 * callers, decides which row gets the selected icon. getView only reads each item's fields, so a
 * change in status or size shows once the row is bound again.
 */
package com.zaltatro.android.mediatransfer.aptransfer.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;

public class PcMusicSendAdapter extends com.zaltatro.android.common.adapter.AbstractListAdapter<PcMusic> {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * -1 means no row is selected, since positions start at 0.
	 */
	private int selectedPosition = -1;
	/**
	 * Receives the row's play and send clicks.
	 */
	private WifiTransferRecAndSendFragment.MusicActionListener callback;

	public PcMusicSendAdapter(Context context, WifiTransferRecAndSendFragment.MusicActionListener listener) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.callback = listener;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot identify rows.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PcMusicViewHolder cache;
		if (convertView == null) {
			cache = new PcMusicViewHolder();
			convertView = inflater.inflate(R.layout.wifi_transfer_music_item, null);
			cache.nameText = (TextView) convertView.findViewById(R.id.music_name);

			cache.statusIcon = (ImageView) convertView.findViewById(R.id.music_status_icon);
			cache.statusText = (TextView) convertView.findViewById(R.id.music_status_text);
			cache.progressBar = (ProgressBar) convertView.findViewById(R.id.music_receive_progress);

			cache.doneLayout = (LinearLayout) convertView.findViewById(R.id.music_done_layout);
			cache.actionLayout = (LinearLayout) convertView.findViewById(R.id.music_action_layout);
			cache.receiveDoneLayout = (LinearLayout) convertView.findViewById(R.id.music_receive_done_layout);

			cache.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);

			convertView.setTag(cache);
		} else {
			cache = (PcMusicViewHolder) convertView.getTag();
		}

		final PcMusic song = getItem(position);
		cache.nameText.setText(song.name);

		// The listeners are replaced on every bind so a recycled row calls back with the song it
		// shows now, not the one it was created for.
		cache.receiveDoneLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PcMusicSendAdapter.this.callback.onPlay(song, position);

			}
		});
		cache.actionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PcMusicSendAdapter.this.callback.onSend(song);

			}
		});

		// Statuses 0 to 9 each have a branch, and every branch sets the icon, the label, the
		// progress value and all three layouts, so a recycled row keeps none of these from its
		// last item. Only 5 and 9 show the action layout, only 6 the done layout, and only 1 the
		// receive-done layout. Only 5 and 0 fill the bar; the rest set it to 0.
		if (song.status == 5) {
			cache.statusIcon.setImageResource(R.drawable.transfer_send);
			cache.statusText.setText("正在发送");
			// Sending and receiving use different bar drawables. The drawable set here stays on
			// the bar until a later status-5 or status-0 bind replaces it.
			cache.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_send));
			cache.actionLayout.setVisibility(View.VISIBLE);
			cache.receiveDoneLayout.setVisibility(View.GONE);
			cache.doneLayout.setVisibility(View.GONE);
			// The percentage is computed in floating point and truncated by the int cast: 3,000 of
			// 8,000 bytes gives 37.5, which shows as 37.
			cache.progressBar.setProgress((int) (song.transferredSize * 1.0 / song.fileSize * 100));
		} else if (song.status == 8) {
			cache.statusIcon.setImageResource(R.drawable.transfer_send);
			cache.statusText.setText("已取消");
			cache.progressBar.setProgress(0);
			cache.actionLayout.setVisibility(View.GONE);
			cache.receiveDoneLayout.setVisibility(View.GONE);
			cache.doneLayout.setVisibility(View.GONE);
		} else if (song.status == 7) {
			cache.statusIcon.setImageResource(R.drawable.transfer_send_failed);
			cache.statusText.setText("发送失败");
			cache.progressBar.setProgress(0);
			cache.actionLayout.setVisibility(View.GONE);
			cache.receiveDoneLayout.setVisibility(View.GONE);
			cache.doneLayout.setVisibility(View.GONE);
		} else if (song.status == 6) {
			cache.statusIcon.setImageResource(R.drawable.transfer_send);
			cache.statusText.setText("已发送");
			cache.progressBar.setProgress(0);
			cache.actionLayout.setVisibility(View.GONE);
			cache.receiveDoneLayout.setVisibility(View.GONE);
			cache.doneLayout.setVisibility(View.VISIBLE);
		} else if (song.status == 9) {
			cache.statusIcon.setImageResource(R.drawable.transfer_send);
			cache.statusText.setText("等待中");
			cache.progressBar.setProgress(0);
			cache.actionLayout.setVisibility(View.VISIBLE);
			cache.receiveDoneLayout.setVisibility(View.GONE);
			cache.doneLayout.setVisibility(View.GONE);
		} else if (song.status == 3) {
			cache.statusIcon.setImageResource(R.drawable.transfer_send);
			cache.statusText.setText("对方已取消");
			cache.progressBar.setProgress(0);
			cache.actionLayout.setVisibility(View.GONE);
			cache.receiveDoneLayout.setVisibility(View.GONE);
			cache.doneLayout.setVisibility(View.GONE);
		} else if (song.status == 2) {
			cache.statusIcon.setImageResource(R.drawable.transfer_receive_failed);
			cache.statusText.setText("接收失败");
			cache.progressBar.setProgress(0);
			cache.actionLayout.setVisibility(View.GONE);
			cache.receiveDoneLayout.setVisibility(View.GONE);
			cache.doneLayout.setVisibility(View.GONE);
		} else if (song.status == 0) {
			cache.statusIcon.setImageResource(R.drawable.transfer_receive);
			cache.statusText.setText("正在接收");
			cache.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_receive));
			cache.progressBar.setProgress((int) (song.transferredSize * 1.0 / song.fileSize * 100));
			cache.actionLayout.setVisibility(View.GONE);
			cache.receiveDoneLayout.setVisibility(View.GONE);
			cache.doneLayout.setVisibility(View.GONE);
		} else if (song.status == 1) {
			cache.statusIcon.setImageResource(R.drawable.transfer_receive);
			cache.statusText.setText("已接收");
			cache.progressBar.setProgress(0);
			cache.actionLayout.setVisibility(View.GONE);
			cache.receiveDoneLayout.setVisibility(View.VISIBLE);
			cache.doneLayout.setVisibility(View.GONE);
		} else if (song.status == 4) {
			cache.statusIcon.setImageResource(R.drawable.transfer_receive);
			cache.statusText.setText("等待中");
			cache.progressBar.setProgress(0);
			cache.actionLayout.setVisibility(View.GONE);
			cache.receiveDoneLayout.setVisibility(View.GONE);
			cache.doneLayout.setVisibility(View.GONE);
		}

		// Every row sets one of the two icons, so at most the row at selectedPosition shows as
		// selected.
		if (selectedPosition == position) {
			cache.selectedIcon.setImageResource(R.drawable.transfer_selected);
		} else {
			cache.selectedIcon.setImageResource(R.drawable.transfer_unselected);
		}
		return convertView;
	}

	static final class PcMusicViewHolder {
		TextView nameText;
		ImageView selectedIcon;
		ImageView statusIcon;
		TextView statusText;
		ProgressBar progressBar;
		LinearLayout doneLayout;
		LinearLayout actionLayout;
		LinearLayout receiveDoneLayout;
	}

	/**
	 * Only stores the value. Callers must refresh the list before the icons follow.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}
}
