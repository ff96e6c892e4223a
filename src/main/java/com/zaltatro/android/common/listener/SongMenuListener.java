package com.zaltatro.android.common.listener;

import android.view.MenuItem;
import android.view.View;

/**
 * Told which item of a song row's menu was chosen, for the row at position.
 */
public interface SongMenuListener {

	void onMenuItemClick(MenuItem item, int position, View v);
}
