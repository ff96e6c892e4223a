package com.zaltatro.android.netmusic.bills.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.widget.ListImageLoader;
import com.zaltatro.android.netmusic.bills.SingerDetailFragment;
import com.zaltatro.common.volley.toolbox.NetworkImageView;
import com.zaltatro.framework.netmusic.bills.entity.SingerMv;

import java.util.ArrayList;
import java.util.List;

/**
 * The singer page's MVs: picture, name and singer.
 */
public class SingerMvAdapter extends BaseAdapter {

	private final SingerDetailFragment fragment;
	private final ListImageLoader imageLoader;
	private final ArrayList<SingerMv> mvs = new ArrayList<SingerMv>();

	public SingerMvAdapter(SingerDetailFragment fragment) {
		this.fragment = fragment;
		this.imageLoader = new ListImageLoader(fragment.getContext());
	}

	public ListImageLoader getImageLoader() {
		return imageLoader;
	}

	/** Holds the pictures not yet loaded until the list is shown again. */
	public void stopImageLoading() {
		imageLoader.pause();
	}

	public void addData(List<SingerMv> list) {
		if (list != null) {
			mvs.addAll(list);
		}
	}

	public List<SingerMv> getData() {
		return mvs;
	}

	public void clear() {
		mvs.clear();
		notifyDataSetChanged();
	}

	public int getDataCount() {
		return mvs.size();
	}

	@Override
	public int getCount() {
		return mvs.size();
	}

	@Override
	public SingerMv getItem(int position) {
		return position >= 0 && position < mvs.size() ? mvs.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.singer_image_item, parent, false);
		}
		SingerMv mv = mvs.get(position);
		imageLoader.resume();
		NetworkImageView image = (NetworkImageView) convertView.findViewById(R.id.image_item_image);
		image.setDefaultImageResId(R.drawable.singer_default_image);
		image.setImageUrl(mv.imageUrl, imageLoader);
		((TextView) convertView.findViewById(R.id.image_item_title)).setText(mv.mvName);
		((TextView) convertView.findViewById(R.id.image_item_subtitle)).setText(mv.singerName);
		return convertView;
	}
}
