/*
 * Keeps one lazily created manager for the process, which owns at most one PcTransferServer.
 * getServer and setWifiEnabled build that server when needed, and releaseServer shuts it down and
 * drops it, so the next call gets a new one.
 */
package com.zaltatro.framework.transfer;

public class PcTransferManager {

	private static PcTransferManager instance;
	private PcTransferServer server;

	private PcTransferManager() {

	}

	public static PcTransferManager getInstance() {
		if (instance == null) {
			instance = new PcTransferManager();
		}

		return instance;
	}

	public synchronized PcTransferServer getServer() {

		if (server == null) {

			server = new PcTransferServer();
		}
		return server;
	}

	public synchronized void releaseServer() {

		if (server != null) {

			server.shutdown();
			server = null;

		}
	}

	public synchronized void setWifiEnabled(boolean enable){

		if (server == null) {

			server = new PcTransferServer();
		}

		server.getWifiManager().setWifiEnabled(enable);
	}
}
