/*
 * Draws a centred square frame over the camera preview, white until the decoder reports a
 * candidate point and green after that. The decoder calls foundPossibleResultPoint, which counts
 * the point and asks for a redraw. drawViewfinder sets the count back to zero so the frame turns
 * white again, and onDraw picks the colour from the count.
 */
package com.zaltatro.android.mediatransfer.pctransfer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * The frame over the camera preview where the code is to be held; counts the code's finder points
 * the decoder reports.
 */
public final class ViewfinderView extends View implements ResultPointCallback {

	private final Paint paint = new Paint();
	private int pointCount;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		pointCount++;
		// postInvalidate only queues a redraw, and unlike invalidate it may be called from outside
		// the UI thread.
		postInvalidate();
	}

	public void drawViewfinder() {
		pointCount = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The side is two thirds of the shorter view side, and the square is centred: a 1080x1920
		// view gives size 720, left 180 and top 600.
		int size = Math.min(getWidth(), getHeight()) * 2 / 3;
		int left = (getWidth() - size) / 2;
		int top = (getHeight() - size) / 2;
		paint.setColor(pointCount > 0 ? Color.GREEN : Color.WHITE);
		canvas.drawRect(left, top, left + size, top + size, paint);
	}
}
