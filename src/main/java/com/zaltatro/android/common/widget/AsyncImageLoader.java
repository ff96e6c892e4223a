package com.zaltatro.android.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.common.network.protocol.GetRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image of the music service into a file: a file already there is decoded and returned at
 * once; otherwise load returns null, fetches the image on its own thread through the app's network
 * client, saves it and hands the bitmap to the listener on the main thread.
 */
public class AsyncImageLoader {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private volatile boolean released = false;

	public AsyncImageLoader(Context context) {
	}

	public Bitmap load(final String url, final String savePath, final ImageLoadListener listener) {
		if (new File(savePath).exists()) {
			try {
				byte[] data = Files.readAllBytes(new File(savePath).toPath());
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
				return null;
			}
		}
		if (released) {
			return null;
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = fetch(url, savePath);
				mainHandler.post(new Runnable() {
					public void run() {
						if (!released && listener != null) {
							listener.imageLoaded(bitmap, bitmap != null ? savePath : null);
						}
					}
				});
			}
		});
		return null;
	}

	/** Drops the loads not yet done; their listeners are not called. */
	public void release() {
		released = true;
		executor.shutdownNow();
	}

	private static Bitmap fetch(String url, String savePath) {
		// a GET of the image's path under the service's base address
		String base = CachePolicies.getBaseUrl() + "/";
		GetRequest request = new GetRequest(url.startsWith(base) ? url.substring(base.length()) : url);
		try {
			byte[] body = request.fetch();
			File file = new File(savePath);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(body);
			out.close();
			return BitmapFactory.decodeByteArray(body, 0, body.length);
		} catch (Exception e) {
			return null;
		}
	}
}
