package com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity;

/**
 * One song of a transfer list, sent or received. status: receiving 4 waiting, 0 receiving,
 * 1 received, 2 check failed, 3 failed or cancelled; sending 9 waiting, 5 sending, 6 sent, 7 failed,
 * 8 cancelled.
 */
public class PcMusic {

	/** The song's id in the sender's library, the key of every message about it. */
	public int songId;
	public int status;
	public String name;
	public String artist;
	public String format;
	public long fileSize;
	public long transferredSize;
	/** The received song's id in this phone's library. */
	public long localSongId = -1;
}
