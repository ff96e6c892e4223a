package com.zaltatro.android.common.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the app's list adapters: holds the rows; subclasses draw them in getView.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {

	private ArrayList<T> datas;

	public AbstractListAdapter() {
		this(new ArrayList<T>());
	}

	public AbstractListAdapter(ArrayList<T> datas) {
		this.datas = datas == null ? new ArrayList<T>() : datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public T getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Replaces the rows with a copy of the array. */
	public void setMusics(T[] items) {
		datas = new ArrayList<T>(Arrays.asList(items));
	}

	/** Shows this list itself: later changes to it show on the next refresh. */
	public void setMusicList(ArrayList<T> items) {
		datas = items;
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
