package stubs.transfer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the computer's transfer program. It links to the phone as over USB (connecting to
 * the phone's forwarded port) or over Wi-Fi (showing its address as a QR payload and waiting for the
 * phone), then on that one connection asks the phone's info (12) and songs (9), sends a song list
 * (2) and songs (3, one may carry a wrong hash), cancels (17), deletes a phone song (11), sends a
 * lyric (16), keeps the link alive (19 every interval) and says goodbye (18). Framing: a 4-byte
 * big-endian length, then a JSON body {"type": n, ...}; a song or lyric is followed by its bytes.
 *
 * Own command: mvn -q test-compile && mvn -q exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stubs.transfer.ComputerPeer -Dexec.args="usb|wifi [SONG...]"
 */
public class ComputerPeer extends MessageLog {

	private Socket link;
	private DataOutputStream out;
	private ServerSocket listener;
	private volatile boolean keepAlive;

	/** Links as over USB: connects to the phone's port, trying for up to 10 s while the phone is not listening. */
	public void connectUsb(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				start(new Socket("127.0.0.1", port));
				return;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Links over Wi-Fi: waits for the phone; returns the QR payload, Base64 of {ip, port, hostname}. */
	public String listen() throws Exception {
		listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					start(listener.accept());
				} catch (IOException e) {
					// closed
				}
			}
		}, "ComputerPeer-listen");
		t.setDaemon(true);
		t.start();
		JSONObject json = new JSONObject().put("ip", "127.0.0.1").put("port", listener.getLocalPort()).put("hostname", "PC");
		return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private synchronized void start(final Socket s) throws IOException {
		link = s;
		out = new DataOutputStream(s.getOutputStream());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(s.getInputStream());
					while (true) {
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						synchronized (messages) {
							messages.add(new JSONObject(new String(data, StandardCharsets.UTF_8)));
						}
					}
				} catch (Exception e) {
					// link closed
				}
			}
		}, "ComputerPeer-read");
		t.setDaemon(true);
		t.start();
	}

	public synchronized boolean isLinked() {
		return link != null;
	}

	public static JSONObject message(int type) throws JSONException {
		return new JSONObject().put("type", type);
	}

	public void hello(String pcName) throws Exception {
		send(message(1).put("pcname", pcName), null);
	}

	public void askInfo() throws Exception {
		send(message(12), null);
	}

	public void askSongs() throws Exception {
		send(message(9), null);
	}

	/** Announces songs {songId, name, artist, fileSize} with their total size. */
	public void sendList(int[] ids, File[] files) throws Exception {
		JSONArray musics = new JSONArray();
		long total = 0;
		for (int i = 0; i < ids.length; i++) {
			musics.put(new JSONObject().put("songId", ids[i]).put("name", files[i].getName()).put("artist", "PC")
					.put("fileSize", files[i].length()));
			total += files[i].length();
		}
		send(message(2).put("totalsize", total).put("musics", musics), null);
	}

	/** Sends a song; hash null sends its real MD5. */
	public void sendFile(int id, File file, String hash) throws Exception {
		send(message(3).put("music", new JSONObject().put("songId", id).put("name", file.getName())
				.put("fileSize", file.length()).put("hash", hash != null ? hash : PhonePeer.md5(file))), file);
	}

	public void cancel(int... ids) throws Exception {
		JSONArray list = new JSONArray();
		for (int id : ids) {
			list.put(id);
		}
		send(message(17).put("songids", list), null);
	}

	/** Deletes the phone's song with this library id. */
	public void delete(int songId) throws Exception {
		send(message(11).put("songid", songId), null);
	}

	/** Sends a lyric for the phone's song with this library id. */
	public void lyric(int songId, File file) throws Exception {
		send(message(16).put("music", new JSONObject().put("songId", songId).put("name", file.getName())
				.put("fileSize", file.length())), file);
	}

	public void bye() throws Exception {
		send(message(18), null);
	}

	/** Sends 19 every intervalMs while on; the phone answers each with 20. */
	public void keepAlive(final long intervalMs) {
		keepAlive = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (keepAlive && isLinked()) {
					try {
						send(message(19), null);
						Thread.sleep(intervalMs);
					} catch (Exception e) {
						return;
					}
				}
			}
		}, "ComputerPeer-alive");
		t.setDaemon(true);
		t.start();
	}

	public void stopKeepAlive() {
		keepAlive = false;
	}

	public void send(JSONObject body, File file) throws IOException {
		byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
		synchronized (this) {
			out.writeInt(data.length);
			out.write(data);
			if (file != null) {
				try (FileInputStream in = new FileInputStream(file)) {
					byte[] buf = new byte[64 * 1024];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
				}
			}
			out.flush();
		}
	}

	public synchronized void close() throws IOException {
		keepAlive = false;
		if (link != null) {
			link.close();
			link = null;
		}
		if (listener != null) {
			listener.close();
		}
	}

	public static void main(String[] args) throws Exception {
		ComputerPeer pc = new ComputerPeer();
		if ("usb".equals(args[0])) {
			pc.connectUsb(5010);
		} else {
			System.out.println("QR payload: " + pc.listen());
			while (!pc.isLinked()) {
				Thread.sleep(100);
			}
		}
		pc.await(1, 1, 10000);
		pc.hello("MyComputer");
		pc.keepAlive(2000);
		pc.askInfo();
		pc.askSongs();
		int n = args.length - 1;
		int[] ids = new int[n];
		File[] files = new File[n];
		for (int i = 0; i < n; i++) {
			ids[i] = 201 + i;
			files[i] = new File(args[1 + i]);
		}
		if (n > 0) {
			pc.sendList(ids, files);
			for (int i = 0; i < n; i++) {
				pc.sendFile(ids[i], files[i], null);
			}
			pc.await(10, n, 60000);
		}
		System.out.println("phone info: " + pc.received(12) + "\nphone songs: " + pc.received(9) + "\nresults: " + pc.received(10));
		pc.bye();
		pc.close();
	}
}
