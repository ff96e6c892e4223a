package com.zaltatro.framework.service.util;

import android.content.Context;

import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.mediatransfer.pctransfer.PcTransferManager;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.statistics.easytrace.task.TraceTask;

/**
 * The app's background work: statistics records (a stand-in that only logs them) and the song
 * transfer from a computer, whose one PcTransferManager the app keeps here.
 */
public class BackgroundServiceUtil {

	public static void trace(TraceTask task) {
		Logger.d("trace", String.valueOf(task));
	}

	/** Records that a song starts playing, under its PlaySourceKey. */
	public static void tracePlayNow(String playSource) {
		Logger.d("trace", "PlayNow: " + playSource);
	}

	private static PcTransferManager pcTransferManager;

	private static Context pcTransferContext;

	/** The app's computer transfer, created with the running application. */
	public static synchronized PcTransferManager getPcTransferManager() {
		Context context = KugouApplication.getContext();
		if (pcTransferManager == null || pcTransferContext != context) {
			if (pcTransferManager != null) {
				pcTransferManager.stopTransfer(true);
			}
			pcTransferContext = context;
			pcTransferManager = new PcTransferManager(context);
		}
		return pcTransferManager;
	}

	/** Listens for the computer over USB; true once listening. */
	public static boolean transferViaUSB() {
		return getPcTransferManager().socketServer.startServer();
	}

	public static PcMusic[] getTransferingSongList() {
		return getPcTransferManager().getMusicList();
	}

	public static String getPCName() {
		return getPcTransferManager().getServerAddress();
	}

	/** "USB", "无线" (wireless) or "" when not connected. */
	public static String getTransferType() {
		return getPcTransferManager().getServerStatus();
	}

	public static int getTransferState() {
		return getPcTransferManager().getState();
	}

	public static int getTransferSuccessCount() {
		return getPcTransferManager().getSuccessCount();
	}

	public static int getTransferReceiverCount() {
		return getPcTransferManager().getFinishedCount();
	}

	public static boolean isTransferingSong() {
		return getPcTransferManager().isTransferring();
	}

	public static void disConnectAllTransferThread(boolean logoff) {
		getPcTransferManager().stopTransfer(logoff);
	}

	public static void showProgressNotification(int now, boolean isClear) {
		getPcTransferManager().showProgressNotification(now, isClear);
	}
}
