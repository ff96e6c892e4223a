package com.zaltatro.android.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The app's Application: keeps the application context for static callers and shows short messages
 * from any thread.
 */
public class KugouApplication extends Application {

	private static Context sContext;

	private static Handler sMainHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
		sMainHandler = new Handler(Looper.getMainLooper());
	}

	public static Context getContext() {
		return sContext;
	}

	public static void showMsg(final String msg) {
		sMainHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
