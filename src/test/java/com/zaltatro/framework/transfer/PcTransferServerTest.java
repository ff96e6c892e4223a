/*
 * Drives the shared transfer server over real local sockets. A PhonePeer plays the other phone,
 * sending JSON messages and files and waiting for the server's replies by message type, while
 * plain sockets write hand-built frames where a test needs an exact byte layout. Each test binds
 * the server to a free port and records every status change its listener reports. It then checks
 * the replies, the last status and the music directory. Two tests turn the roles around, pointing
 * the server at a local ServerSocket to read what it sends.
 */
package com.zaltatro.framework.transfer;

import static com.zaltatro.android.mediatransfer.TransferDevices.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.mediatransfer.TransferDevices;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.common.filemanager.entity.KGFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.transfer.PhonePeer;

/** The branches of the phone-to-phone protocol that the exchange rests on. */
@RunWith(RobolectricTestRunner.class)
public class PcTransferServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PhonePeer peer;
	private PcTransferServer server;
	/**
	 * Status changes arrive on server threads, so every access to this list is synchronized on it.
	 */
	private final List<PcMusic> changes = new ArrayList<PcMusic>();
	/**
	 * Set on a server thread when a disconnect is reported and polled from the test thread, hence
	 * volatile.
	 */
	private volatile boolean lost;

	@Before
	public void setUp() throws Exception {
		TransferDevices.setUp();
		peer = new PhonePeer(tmp.newFolder("peer"));
		server = PcTransferManager.getInstance().getServer();
		assertTrue(server.bindAvailablePort());
		server.setEventListener(new PcMusicCallbacks.MusicListCallback() {
			public void onDisconnected() {
				lost = true;
			}

			public void onListLoaded(ArrayList<PcMusic> list) {
			}

			public void onStatusChanged(PcMusic music) {
				synchronized (changes) {
					changes.add(music);
				}
			}

			public void onProgress(PcMusic music) {
			}

			public void onAllFinished() {
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		peer.close();
		// The server comes from a shared manager, so it is released after every test, whether the
		// test passed or not.
		PcTransferManager.getInstance().releaseServer();
	}

	/**
	 * Status of the most recent change, or -1 before any change has been reported.
	 */
	private int lastStatus() {
		synchronized (changes) {
			return changes.isEmpty() ? -1 : changes.get(changes.size() - 1).status;
		}
	}

	@Test
	public void unknownTypeIsClosedAndServingGoesOn() throws Exception {
		peer.join("127.0.0.1", server.getPort());
		// A type 99 message with no payload; the list sent afterwards must still get its single
		// type 14 answer.
		peer.send(PhonePeer.message(99), null);
		File song = TransferDevices.song(tmp.getRoot(), "s.mp3", 1000);
		peer.sendList(new int[] { 301 }, new File[] { song });
		assertEquals(1, peer.await(14, 1, 10000).size());
	}

	@Test
	public void listWithoutSongsIsStillAnswered() throws Exception {
		peer.join("127.0.0.1", server.getPort());
		peer.send(PhonePeer.message(2), null);
		assertEquals(1, peer.await(14, 1, 10000).size());
	}

	@Test
	public void badHashFailsTheSongAndKeepsNoFile() throws Exception {
		peer.join("127.0.0.1", server.getPort());
		File song = TransferDevices.song(tmp.getRoot(), "bad.mp3", 20000);
		peer.sendList(new int[] { 302 }, new File[] { song });
		// The hash sent is not the file's MD5, so the received bytes must be rejected.
		peer.sendFile(302, song, "0123456789abcdef0123456789abcdef");
		JSONObject reply = peer.await(10, 1, 10000).get(0);
		assertEquals(0, reply.getInt("status"));
		assertEquals(2, lastStatus());
		assertEquals(0, new File(AppSettings.getInstance().getMusicDir()).list().length);
	}

	@Test
	public void bytesAfterAFileAreNotPartOfIt() throws Exception {
		peer.join("127.0.0.1", server.getPort());
		File song = TransferDevices.song(tmp.getRoot(), "short.mp3", 1000);
		peer.sendList(new int[] { 304 }, new File[] { song });
		byte[] body = PhonePeer.message(3).put("music", new JSONObject().put("songId", 304).put("name", "short.mp3")
				.put("fileSize", 1000).put("hash", PhonePeer.md5(song))).toString().getBytes("UTF-8");
		byte[] next = PhonePeer.message(19).toString().getBytes("UTF-8");
		// A plain socket writes the frames itself: a 4-byte big-endian length, the JSON header,
		// the 1000 raw file bytes, then a whole second frame of type 19, all in one write.
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(all);
			out.writeInt(body.length);
			out.write(body);
			out.write(Files.readAllBytes(song.toPath()));
			out.writeInt(next.length);
			out.write(next);
			s.getOutputStream().write(all.toByteArray());
			assertEquals(1, peer.await(10, 1, 10000).get(0).getInt("status"));
		}
		// The saved file is exactly the announced 1000 bytes, so the trailing frame was not
		// written into it.
		assertEquals(1000, new File(AppSettings.getInstance().getMusicDir(), "short.mp3").length());
	}

	@Test
	public void aSentFileClosesItsConnection() throws Exception {
		try (ServerSocket other = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			server.setDestination("127.0.0.1", other.getLocalPort(), "PeerPhone");
			final KGFile file = new KGFile();
			file.setFilePath(TransferDevices.song(tmp.getRoot(), "out.mp3", 1000).getPath());
			final PcMusic music = new PcMusic();
			music.songId = 305;
			// sendFile runs on its own thread so this thread is free to accept the connection.
			new Thread(() -> server.sendFile(file, music)).start();
			try (Socket s = other.accept()) {
				s.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Reads the length prefix, then that many header bytes plus the 1000 file bytes;
				// the next read must hit end of stream, so the server closed the connection after
				// the file.
				in.readFully(new byte[in.readInt() + 1000]);
				assertEquals(-1, in.read());
			}
		}
	}

	@Test
	public void songsAreListedWhileAnotherIsUnderWay() throws Exception {
		try (ServerSocket other = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			server.setDestination("127.0.0.1", other.getLocalPort(), "PeerPhone");
			final KGFile big = new KGFile();
			// 12 << 20 is 12582912 bytes, and the accepted socket is never read, so this send is
			// left unfinished while prepareMusic runs.
			big.setFilePath(TransferDevices.song(tmp.getRoot(), "big.mp3", 12 << 20).getPath());
			new Thread(() -> server.sendFile(big, new PcMusic())).start();
			try (Socket s = other.accept()) {
				final ArrayList<KGFile> more = new ArrayList<KGFile>();
				more.add(big);
				Thread send = new Thread(() -> server.prepareMusic(more));
				send.start();
				// prepareMusic must return within 5 seconds instead of waiting behind the
				// unfinished send.
				send.join(5000);
				assertFalse(send.isAlive());
			}
		}
	}

	@Test
	public void aSongWhoseFileHasGoneLetsTheNextOneGo() throws Exception {
		peer.join("127.0.0.1", server.getPort());
		waitUntil(() -> "PeerPhone".equals(server.getDestModel()), 10000);
		ArrayList<KGFile> songs = new ArrayList<KGFile>();
		for (String name : new String[] { "gone.mp3", "kept.mp3" }) {
			KGFile song = new KGFile();
			// Ids 401 and 402; gone.mp3 is never created, and kept.mp3 is created below.
			song.setFileId(songs.size() + 401);
			song.setFilePath(new File(tmp.getRoot(), name).getPath());
			songs.add(song);
		}
		TransferDevices.song(tmp.getRoot(), "kept.mp3", 1000);
		server.prepareMusic(songs);
		// One type 3 message and a last status of 6 show the missing first file did not stop the
		// second.
		assertEquals(1, peer.await(3, 1, 10000).size());
		waitUntil(() -> lastStatus() == 6, 10000);
	}

	@Test
	public void cancelUnderWayStopsTheReceive() throws Exception {
		peer.join("127.0.0.1", server.getPort());
		File song = TransferDevices.song(tmp.getRoot(), "big.mp3", 100);
		peer.sendList(new int[] { 303 }, new File[] { song });
		// The socket stays open until status 3, so the receive ends through the cancel and not
		// through the stream closing.
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// Announces 10000000 bytes but writes only 65536, so the receive stays under way until
			// it is cancelled.
			byte[] body = PhonePeer.message(3).put("music", new JSONObject().put("songId", 303).put("name", "big.mp3")
					.put("fileSize", 10000000).put("hash", "none")).toString().getBytes("UTF-8");
			out.writeInt(body.length);
			out.write(body);
			out.write(new byte[65536]);
			out.flush();
			waitUntil(() -> lastStatus() == 0, 10000);
			peer.cancel(303);
			waitUntil(() -> lastStatus() == 3, 10000);
		}
		assertEquals(0, peer.await(10, 1, 10000).get(0).getInt("status"));
		assertEquals(1, peer.await(21, 1, 10000).size());
		assertEquals(0, new File(AppSettings.getInstance().getMusicDir()).list().length);
	}

	@Test
	public void lostKeepAliveMeansDisconnected() throws Exception {
		// keepAliveInterval is private, so it is set to 100 through reflection to make the checks
		// come quickly.
		Field interval = PcTransferServer.class.getDeclaredField("keepAliveInterval");
		interval.setAccessible(true);
		interval.setLong(server, 100);
		peer.answerKeepAlive = false;
		peer.join("127.0.0.1", server.getPort());
		waitUntil(() -> lost, 10000);
		// The silent peer must have received at least four type 19 messages before the server
		// reported the disconnect.
		assertTrue(peer.received(19).size() >= 4);
	}
}
