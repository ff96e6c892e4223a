package com.zaltatro.android.common.widget;

import android.app.Activity;

import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.volley.toolbox.ImageLoader;

/**
 * The image loader of a list's rows, caching into the app's image folder.
 */
public class ListImageLoader extends ImageLoader {

	public ListImageLoader(Activity activity) {
		super(activity, Constants.IMAGE_CACHE_DIR);
	}
}
