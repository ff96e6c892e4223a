package com.zaltatro.common.volley.toolbox;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zaltatro.android.common.widget.AsyncImageLoader;
import com.zaltatro.android.common.widget.ImageLoadListener;
import com.zaltatro.common.utils.DeviceIdUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads the images of a list's NetworkImageViews into a cache folder. While paused (a fast scroll)
 * the requests wait and run on resume; stop drops them and ends the loading.
 */
public class ImageLoader {

	private final AsyncImageLoader loader;
	private final String cacheDir;
	private final ArrayList<Runnable> waiting = new ArrayList<Runnable>();
	private boolean paused = false;

	public ImageLoader(Activity activity, String cacheDir) {
		this.loader = new AsyncImageLoader(activity);
		this.cacheDir = cacheDir;
	}

	/** Shows url's image in view once it is loaded, unless the view shows another url by then. */
	void get(final String url, final NetworkImageView view) {
		Runnable load = new Runnable() {
			public void run() {
				String path = new File(cacheDir, DeviceIdUtil.toHashName(url)).getPath();
				Bitmap bitmap = loader.load(url, path, new ImageLoadListener() {
					public void imageLoaded(Bitmap bitmap, String p) {
						if (bitmap != null && url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
				}
			}
		};
		if (paused) {
			waiting.add(load);
		} else {
			load.run();
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		ArrayList<Runnable> loads = new ArrayList<Runnable>(waiting);
		waiting.clear();
		for (Runnable load : loads) {
			load.run();
		}
	}

	public void stop() {
		waiting.clear();
		loader.release();
	}
}
