/*
 * Binds album rows from the data list of its AbstractListAdapter base. Each row shows the cover
 * through a shared ListImageLoader, the album name, and the publish time followed by the formatted
 * song count. Tapping a row packs the album's fields into a Bundle and opens AlbumDetailFragment
 * through the owning fragment. Once setSingerInfo is given a value, that singer's id and name go
 * out with every tap.
 */
package com.zaltatro.android.netmusic.bills.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.adapter.AbstractListAdapter;
import com.zaltatro.android.common.delegate.DelegateFragment;
import com.zaltatro.android.common.widget.ListImageLoader;
import com.zaltatro.android.netmusic.bills.classfication.AlbumDetailFragment;
import com.zaltatro.common.volley.toolbox.NetworkImageView;
import com.zaltatro.framework.netmusic.bills.entity.SingerAlbum;
import com.zaltatro.framework.netmusic.bills.entity.SingerInfo;

import java.util.List;

/**
 * Album rows (the singer page's, discovery's new albums): cover, name, publish time and song count; a
 * tapped album opens its page, with the singer of the page or, without one, the album's own.
 */
public class SingerAlbumAdapter extends AbstractListAdapter<SingerAlbum> {

	private final DelegateFragment fragment;
	private final ListImageLoader imageLoader;
	/**
	 * Null until setSingerInfo gives it a value; the click handler reads it at tap time, so a
	 * later set also affects rows already shown.
	 */
	private SingerInfo singerInfo;

	public SingerAlbumAdapter(DelegateFragment fragment) {
		this.fragment = fragment;
		this.imageLoader = new ListImageLoader(fragment.getContext());
	}

	public void setSingerInfo(SingerInfo singerInfo) {
		this.singerInfo = singerInfo;
	}

	public ListImageLoader getImageLoader() {
		return imageLoader;
	}

	/** Holds the covers not yet loaded until the list is shown again. */
	public void stopImageLoading() {
		imageLoader.pause();
	}

	public void addData(List<SingerAlbum> list) {
		// A null list is ignored. Unlike clear, addData does not call notifyDataSetChanged, so the
		// caller must.
		if (list != null) {
			getDataList().addAll(list);
		}
	}

	public void clear() {
		getDataList().clear();
		notifyDataSetChanged();
	}

	public int getDataCount() {
		return getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.singer_image_item, parent, false);
		}
		final SingerAlbum album = getItem(position);
		// Binding any row resumes the loader, which undoes stopImageLoading as soon as the list
		// draws again.
		imageLoader.resume();
		NetworkImageView cover = (NetworkImageView) convertView.findViewById(R.id.image_item_image);
		// The default image is set before the URL, so the cover has a placeholder until the
		// album's image arrives.
		cover.setDefaultImageResId(R.drawable.album_default);
		cover.setImageUrl(album.imageUrl, imageLoader);
		((TextView) convertView.findViewById(R.id.image_item_title)).setText(album.albumName);
		((TextView) convertView.findViewById(R.id.image_item_subtitle)).setText(album.publishTime + "  "
				+ fragment.getString(R.string.album_song_count, album.songCount));
		// A new listener is set on every bind, so a recycled row opens the album it shows now, not
		// the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("albumid", album.albumId);
				bundle.putString("mTitle", album.albumName);
				bundle.putString("description", album.intro);
				bundle.putString("imageurl", album.imageUrl);
				bundle.putString("time", album.publishTime);
				// A singer's info, when set, wins over the album's own singer fields for both id
				// and name, so the two values always come from the same source.
				bundle.putInt("singerid", singerInfo != null ? singerInfo.singerId : album.singerId);
				bundle.putString("singer", singerInfo != null ? singerInfo.singerName : album.singerName);
				// key_identifier passes the opening fragment's source path on to the album page.
				bundle.putString("key_identifier", fragment.getSourcePath());
				fragment.startFragment(AlbumDetailFragment.class, bundle);
			}
		});
		return convertView;
	}
}
