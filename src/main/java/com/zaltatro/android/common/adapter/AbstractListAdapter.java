package com.zaltatro.android.common.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the app's list adapters: holds the rows; subclasses draw them in getView. The list shows
 * the rows as they were at the last set or notifyDataSetChanged, so a list changed by another thread
 * never disagrees with what the ListView was told.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {

	private ArrayList<T> datas;

	private ArrayList<T> shown;

	public AbstractListAdapter() {
		this(new ArrayList<T>());
	}

	public AbstractListAdapter(ArrayList<T> datas) {
		this.datas = datas == null ? new ArrayList<T>() : datas;
		shown = new ArrayList<T>(this.datas);
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public T getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Replaces the rows with a copy of the array. */
	public void setMusics(T[] items) {
		datas = new ArrayList<T>(Arrays.asList(items));
		shown = new ArrayList<T>(datas);
	}

	/** Shows this list itself: later changes to it show on the next refresh. */
	public void setMusicList(ArrayList<T> items) {
		datas = items;
		shown = new ArrayList<T>(datas);
	}

	@Override
	public void notifyDataSetChanged() {
		shown = new ArrayList<T>(datas);
		super.notifyDataSetChanged();
	}

	public void addItem(int index, T item) {
		datas.add(index, item);
	}

	public void removeItem(int index) {
		datas.remove(index);
	}

	public List getDatas() {
		return datas;
	}

	public List<T> getDataList() {
		return datas;
	}
}
