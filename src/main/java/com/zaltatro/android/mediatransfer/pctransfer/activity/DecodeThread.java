/*
 * The capture side gets this thread's handler through getHandler, which waits until run has bound
 * it to the thread's own looper, then posts R.id.decode messages that carry a frame with its width
 * and height in arg1 and arg2. Each frame is read as a code with the hints set at construction,
 * and the answer goes to whatever handler the activity holds at that moment.
 */
package com.zaltatro.android.mediatransfer.pctransfer.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zaltatro.android.R;
import com.zaltatro.android.mediatransfer.pctransfer.view.ViewfinderView;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames on its own looper: R.id.decode decodes one frame and answers the
 * activity's handler with decode_succeeded (the Result) or decode_failed; R.id.quit ends the thread.
 */
final class DecodeThread extends Thread {

	private final QRCodeCaptureActivity activity;
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Counted down in run once the handler exists; getHandler waits on it.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(QRCodeCaptureActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet,
			ViewfinderView viewfinderView) {
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, viewfinderView);
		reader.setHints(hints);
	}

	Handler getHandler() {
		try {
			// If the wait is interrupted, the flag is restored and the handler, possibly still
			// null, is returned.
			ready.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return handler;
	}

	@Override
	public void run() {
		// Must come before new Handler() so that the handler binds to this thread's looper.
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.quit) {
					Looper.myLooper().quit();
				}
			}
		};
		ready.countDown();
		Looper.loop();
	}

	private void decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			// The whole frame is used, uncropped and not mirrored; in NV21 the first width*height
			// bytes are the luminance plane.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException | IllegalArgumentException e) {
			// no code in this frame
		} finally {
			// In finally so the reader's state is cleared after every frame, read or not.
			reader.reset();
		}
		Handler target = activity.getHandler();
		// After onPause the activity's handler is null, and the answer is dropped.
		if (target == null) {
			return;
		}
		if (result != null) {
			Message.obtain(target, R.id.decode_succeeded, result).sendToTarget();
		} else {
			Message.obtain(target, R.id.decode_failed).sendToTarget();
		}
	}
}
