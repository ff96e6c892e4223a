package com.zaltatro.android.common.widget;

import android.graphics.Bitmap;

/**
 * Receives an image that AsyncImageLoader fetched, on the main thread.
 */
public interface ImageLoadListener {
	void imageLoaded(Bitmap bitmap, String path);
}
