/*
 * Lists MV results and loads their covers lazily. getView shows a stored bitmap or a placeholder
 * and passes the address to loadCover. loadCover fetches and decodes the image on one background
 * thread and posts the bitmap back through the handler, where it is stored and the list redrawn.
 * release() stops the loader and empties the map; the next getView that needs a cover starts a new
 * loader.
 */
package com.zaltatro.android.netmusic.search.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.entity.MV;
import com.zaltatro.common.network.HttpRequestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The MV results: name, singer and the cover fetched from its address (kept until release()).
 */
public class MvAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	private final ArrayList<MV> mvList = new ArrayList<MV>();

	/**
	 * Maps an address to its bitmap. A null value means the fetch is pending or has failed, and it
	 * blocks repeat requests.
	 */
	private final Map<String, Bitmap> covers = new HashMap<String, Bitmap>();

	/**
	 * Created with the constructing thread's looper, so cover results are stored on that thread.
	 */
	private final Handler ui = new Handler();

	private ExecutorService loader;

	public MvAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public ListAdapter getAdapterView() {
		return this;
	}

	public void clearResults() {
		mvList.clear();
	}

	public void setResults(ArrayList<MV> page) {
		mvList.addAll(page);
	}

	public ArrayList<MV> getMvList() {
		return mvList;
	}

	/** Drops the covers and stops fetching them. */
	public void release() {
		if (loader != null) {
			// shutdownNow interrupts a running fetch. A result already posted is ignored because
			// the cleared map no longer holds its address.
			loader.shutdownNow();
			loader = null;
		}
		covers.clear();
	}

	public int getCount() {
		return mvList.size();
	}

	public MV getItem(int position) {
		return mvList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(R.layout.search_list_item, parent, false);
		MV mv = mvList.get(position);
		((TextView) row.findViewById(R.id.search_item_name)).setText(mv.getMvName());
		((TextView) row.findViewById(R.id.search_item_info)).setText(mv.getSingerName());
		ImageView cover = (ImageView) row.findViewById(R.id.search_item_cover);
		cover.setVisibility(View.VISIBLE);
		Bitmap bitmap = covers.get(mv.getImageUrl());
		if (bitmap != null) {
			cover.setImageBitmap(bitmap);
		} else {
			cover.setImageResource(R.drawable.search_cover);
			loadCover(mv.getImageUrl());
		}
		return row;
	}

	private void loadCover(final String url) {
		// A null address keeps the placeholder, and an address already known, whether loaded or
		// pending, is not fetched again.
		if (url == null || covers.containsKey(url)) {
			return;
		}
		// The null entry goes in before the task, so a redraw while the fetch runs does not queue
		// a second one. A failed fetch leaves the entry in place, so that address is not tried
		// again until release().
		covers.put(url, null);
		if (loader == null) {
			loader = Executors.newSingleThreadExecutor();
		}
		loader.execute(new Runnable() {
			public void run() {
				try {
					byte[] data = HttpRequestClient.getInstance().get(url);
					// decodeByteArray returns null for data it cannot read, and the check below
					// then leaves the placeholder.
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					ui.post(new Runnable() {
						public void run() {
							if (bitmap != null && covers.containsKey(url)) {
								covers.put(url, bitmap);
								notifyDataSetChanged();
							}
						}
					});
				} catch (Exception e) {
					// the placeholder stays
				}
			}
		});
	}
}
