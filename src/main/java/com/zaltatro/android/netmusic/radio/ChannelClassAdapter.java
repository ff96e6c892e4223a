/*
 * Adapter for the radio's category list, with one TextView per ChannelClass. Rows are colored by
 * whether their position equals selectedPosition, and setSelectedPosition redraws the list so the
 * highlight moves at once.
 */
package com.zaltatro.android.netmusic.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.framework.netmusic.bean.radio.ChannelClass;

import java.util.ArrayList;

/**
 * The radio's category rows; the selected one is highlighted.
 */
public class ChannelClassAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Starts empty so getCount works before any classes are set; passing null to setChannelClasses
	 * would make getCount throw.
	 */
	private ArrayList<ChannelClass> classes = new ArrayList<ChannelClass>();
	private int selectedPosition = 0;

	public ChannelClassAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged, so the rows redraw only on the next
	 * notify.
	 */
	public void setChannelClasses(ArrayList<ChannelClass> classes) {
		this.classes = classes;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public int getCount() {
		return classes.size();
	}

	@Override
	public Object getItem(int position) {
		return classes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root is cast to TextView, and recycled rows are reused as they are.
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.radio_class_item, parent, false));
		view.setText(classes.get(position).getName());
		boolean selected = position == selectedPosition;
		// Background and text color are both set on every bind, since a recycled view keeps the
		// previous row's colors.
		view.setBackgroundColor(context.getResources().getColor(selected ? R.color.radio_class_selected : R.color.radio_class_normal));
		view.setTextColor(context.getResources().getColor(selected ? R.color.white : R.color.nero));
		return view;
	}
}
