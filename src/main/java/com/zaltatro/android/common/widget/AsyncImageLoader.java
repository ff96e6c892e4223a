package com.zaltatro.android.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.common.config.CachePolicy;
import com.zaltatro.common.network.HttpRequestClient;
import com.zaltatro.common.network.protocol.BaseRequest;
import com.zaltatro.common.network.protocol.ResponseHandler;
import com.zaltatro.common.network.type.ResponseType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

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
		ImageRequest request = new ImageRequest(url);
		try {
			HttpRequestClient.getInstance().request(request, request);
			File file = new File(savePath);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(request.body);
			out.close();
			return BitmapFactory.decodeByteArray(request.body, 0, request.body.length);
		} catch (Exception e) {
			return null;
		}
	}

	/** A GET of an image under the service's base address. */
	private static class ImageRequest extends BaseRequest implements ResponseHandler<byte[]> {

		private final String path;
		private byte[] body;

		ImageRequest(String url) {
			String base = CachePolicies.getBaseUrl() + "/";
			path = url.startsWith(base) ? url.substring(base.length()) : url;
		}

		public String getRequestType() {
			return "GET";
		}

		public String getRequestModuleName() {
			return path;
		}

		public CachePolicy getCachePolicy() {
			return null;
		}

		public HttpEntity getPostRequestEntity() {
			return null;
		}

		public void onHeaderException(int errCode, String requestType, int statusCode, Header[] headers) {
		}

		public void onContentException(int errCode, String errorInfo, int statusCode, byte[] data) {
		}

		public void setContext(byte[] data) {
			body = data;
		}

		public ResponseType getResponseType() {
			return ResponseType.BYTES;
		}

		public void getResponseData(Object out) {
		}
	}
}
