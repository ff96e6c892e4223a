/*
 * Adapts a list of SingerMv entries to singer_image_item rows, each showing the MV's picture
 * through one ListImageLoader, the MV name as title and the singer name as subtitle. The list
 * grows through addData, which does not notify, so callers call notifyDataSetChanged after it,
 * while clear notifies itself. A pause from stopImageLoading lasts until the list binds its next
 * row, because getView resumes the loader.
 */
package com.zaltatro.android.netmusic.bills.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.adapter.AbstractListAdapter;
import com.zaltatro.android.common.widget.ListImageLoader;
import com.zaltatro.android.netmusic.bills.SingerDetailFragment;
import com.zaltatro.common.volley.toolbox.NetworkImageView;
import com.zaltatro.framework.netmusic.bills.entity.SingerMv;

import java.util.List;

/**
 * The singer page's MVs: picture, name and singer.
 */
public class SingerMvAdapter extends AbstractListAdapter<SingerMv> {

	private final SingerDetailFragment fragment;
	private final ListImageLoader imageLoader;

	public SingerMvAdapter(SingerDetailFragment fragment) {
		this.fragment = fragment;
		// One loader per adapter, built from the fragment's context; getImageLoader exposes it so
		// the owner can stop it when its view goes.
		this.imageLoader = new ListImageLoader(fragment.getContext());
	}

	public ListImageLoader getImageLoader() {
		return imageLoader;
	}

	/** Holds the pictures not yet loaded until the list is shown again. */
	public void stopImageLoading() {
		imageLoader.pause();
	}

	/**
	 * Appends without notifying the list; a null list is ignored.
	 */
	public void addData(List<SingerMv> list) {
		if (list != null) {
			getDataList().addAll(list);
		}
	}

	public List<SingerMv> getData() {
		return getDataList();
	}

	public void clear() {
		getDataList().clear();
		notifyDataSetChanged();
	}

	public int getDataCount() {
		return getCount();
	}

	@Override
	public SingerMv getItem(int position) {
		// Out-of-range positions give null instead of reaching the base class, e.g. position 3 of
		// a 3-item list returns null.
		return position >= 0 && position < getCount() ? super.getItem(position) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.singer_image_item, parent, false);
		}
		// Position must be in range: a null item would fail at mv.imageUrl below.
		SingerMv mv = getItem(position);
		// Each bound row resumes loading, so a pause ends as soon as the list draws rows again.
		imageLoader.resume();
		NetworkImageView image = (NetworkImageView) convertView.findViewById(R.id.image_item_image);
		image.setDefaultImageResId(R.drawable.singer_default_image);
		image.setImageUrl(mv.imageUrl, imageLoader);
		((TextView) convertView.findViewById(R.id.image_item_title)).setText(mv.mvName);
		((TextView) convertView.findViewById(R.id.image_item_subtitle)).setText(mv.singerName);
		return convertView;
	}
}
