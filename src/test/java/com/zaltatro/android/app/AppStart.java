/*
 * Starts the music service and points the app's base URL at it, then launches `MainActivity`,
 * forces its decor view to 480 by 800 and draws it into a bitmap saved as a PNG. It then prints
 * the text of every shown text view before stopping the service. The base URL is set before the
 * activity is built, so anything the activity reads during setup already sees the service address.
 */
package com.zaltatro.android.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.delegate.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.music.MusicService;

/**
 * The app's start under Robolectric: launches the launcher activity, saves what it shows to
 * target/start.png and prints its texts. Run with the README's start command. The music service
 * stand-in runs meanwhile, the app's base-address setting pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		MusicService music = MusicService.start();
		CachePolicies.setBaseUrl(music.getBaseUrl());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// `EXACTLY` specs force the root to the same 480 by 800 as the bitmap below, so `draw`
		// fills the whole bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and `FileOutputStream` throws
		// `FileNotFoundException` if `target` does not exist.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
		printTexts(root);
		music.stop();
	}

	/**
	 * Depth-first walk in pre-order. A hidden group is still descended into, but `isShown` is
	 * false for its children, so none of their text is printed.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
