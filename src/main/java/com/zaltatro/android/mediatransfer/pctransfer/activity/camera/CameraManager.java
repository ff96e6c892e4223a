package com.zaltatro.android.mediatransfer.pctransfer.activity.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The back camera for the QR scanner: opens it, runs its preview and hands single preview frames
 * (NV21, width x height) to a handler.
 */
public final class CameraManager {

	public static final int WIDTH = 640;
	public static final int HEIGHT = 480;

	private Camera camera;
	private boolean previewing;

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			Camera.Parameters params = camera.getParameters();
			params.setPreviewSize(WIDTH, HEIGHT);
			camera.setParameters(params);
			camera.setPreviewDisplay(holder);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/** The next frame goes to handler as message what, with the frame as obj and its size as arg1 x arg2. */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera cam) {
					handler.obtainMessage(what, WIDTH, HEIGHT, data).sendToTarget();
				}
			});
		}
	}
}
