/*
 * Keeps one selection for the whole process in static synchronized methods, so every screen sees
 * and changes the same set.
 */
package com.zaltatro.android.app.selection;

import java.util.Map;
import java.util.TreeMap;

/**
 * The rows chosen on a list screen: list position to the row's id, in position order.
 */
public class SelectionHelper {

	/**
	 * The TreeMap keeps positions ascending, so the two getters return matching arrays: select(5,
	 * 50) then select(2, 20) gives positions [2, 5] and ids [20, 50].
	 */
	private static final Map<Integer, Long> selected = new TreeMap<Integer, Long>();

	public static synchronized void select(int position, Long id) {
		// Selecting a position again replaces its id.
		selected.put(position, id);
	}

	public static synchronized void unselect(int position, Long id) {
		selected.remove(position);
	}

	public static synchronized void selectAll(int[] positions, long[] ids) {
		// Pairs the arrays by index, so ids must be at least as long as positions.
		for (int i = 0; i < positions.length; i++) {
			selected.put(positions[i], ids[i]);
		}
	}

	public static synchronized void clearSelection() {
		selected.clear();
	}

	public static synchronized boolean isSelected(int position) {
		return selected.containsKey(position);
	}

	public static synchronized int getSelectedCount() {
		return selected.size();
	}

	public static synchronized int[] getSelectedPositions() {
		int[] positions = new int[selected.size()];
		int i = 0;
		for (int position : selected.keySet()) {
			positions[i++] = position;
		}
		return positions;
	}

	public static synchronized long[] getSelectedIds() {
		long[] ids = new long[selected.size()];
		int i = 0;
		for (long id : selected.values()) {
			ids[i++] = id;
		}
		return ids;
	}
}
