/*
 * Holds one computer link at a time, shared by several threads: a USB accept loop, a Wi-Fi connect
 * thread and one session thread per link, with link, out, running and connectType changed only
 * under this object's lock. A session stores its socket, calls onConnect, sends the hello and then
 * reads framed messages into dispatch until the stream fails; it tears down only if its socket is
 * still the current link, then calls onDisconnected. logoff says goodbye and closes both link and
 * listener, while disconnect closes only the link. Subclasses supply the message bodies and react
 * through the abstract callbacks.
 */
package com.zaltatro.android.mediatransfer.pctransfer.socket;

import android.content.Intent;

import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.android.common.entity.LocalMusic;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.common.utils.FileMD5Util;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.pc.protocol.CommandBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * The link to the computer's transfer program: one TCP connection, over USB (the computer connects
 * to this phone's port, which the cable forwards) or over Wi-Fi (the phone connects to the computer).
 * Messages are framed as in the phone-to-phone transfer: a 4-byte big-endian length, then a
 * CommandBuilder body; a file (type 3) or a lyric (16) follows its message as raw bytes.
 * From the computer: 1 its name, 9 asks the song list, 12 asks the phone's info, 2 the songs it
 * will send, 3 a song, 16 a lyric, 17 cancels songs, 11 deletes a phone song, 19 keep-alive,
 * 18 done. The phone answers 1 (its hello), 9, 12, 10 (a song's result), 11 and 20.
 */
public abstract class SocketServer {

    /**
     * Broadcast each time a USB connection from the computer is accepted, before its session
     * starts.
     */
    public static final String USB_OPEN = "com.zaltatro.android.mediatransfer.pctransfer_usb_open";

    /** The phone's port for the computer over USB (setting usb_port). */
    protected int port = AppSettings.getInstance().getUsbPort();

    /**
     * Null or closed means not listening; logoff closes it, which ends the accept loop.
     */
    private ServerSocket listener;
    /**
     * The current session's socket; a session that ends compares against it so it cannot tear down
     * a newer link.
     */
    private Socket link;
    /**
     * Null when there is no link, in which case send drops the message.
     */
    private DataOutputStream out;
    /**
     * Volatile so the accept thread can check it without the lock; true from session start until
     * closeLink.
     */
    private volatile boolean running;
    private String connectType = "";
    private String serverAddress = "";

    public abstract void onConnect();

    public abstract void onDataReceived(int total, int dataRead, CommandBuilder.FileInfo md, PcMusic m);

    public abstract CommandBuilder buildWirelessOpenCommand();

    public abstract void onTransferFinish();

    public abstract void onTransferException();

    public abstract PcMusic onFileStart(String savepath, CommandBuilder.FileInfo md);

    public abstract void onFileReceived(String path, boolean success, CommandBuilder.FileInfo md);

    public abstract CommandBuilder buildAudioListCommand();

    public abstract CommandBuilder buildPhoneInfoCommand();

    public abstract void onReceiveSongList(CommandBuilder response);

    public abstract LocalMusic findLocalMusic(String path);

    public abstract boolean deleteLocalMusic(long id);

    public abstract void onWifiConnectSuccess();

    public abstract void onWifiConnectFail();

    public abstract void onPcInfoUpdate();

    public abstract boolean onCancelSongs(List<Integer> items);

    public abstract void onDisconnected();

    public abstract void handleKeepAlive();

    public abstract String getLyricSavePath(long songId, String lyricName);

    public abstract String getPhoneId();

    /** Listens for the computer over USB; true once listening. */
    public synchronized boolean startServer() {
        if (listener != null && !listener.isClosed()) {
            return true;
        }
        port = AppSettings.getInstance().getUsbPort();
        try {
            // Backlog 1 and bound to loopback, so only connections made on the phone itself are
            // accepted.
            listener = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Logger.d("SocketServer", "USB port " + port + ": " + e);
            return false;
        }
        // The loop keeps this socket in a local, so it ends when this socket closes even after
        // listener is nulled or replaced.
        final ServerSocket server = listener;
        new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        if (isRunning()) {
                            s.close();
                            continue;
                        }
                        KugouApplication.getContext().sendBroadcast(new Intent(USB_OPEN));
                        startSession(s, "USB");
                    } catch (IOException e) {
                        // closed by logoff
                    }
                }
            }
        }, "pc-usb").start();
        return true;
    }

    /** Connects to the computer's address over Wi-Fi. */
    public void connectWireless(final String ip, final int pcPort) {
        new Thread(new Runnable() {
            public void run() {
                Socket s = new Socket();
                try {
                    // Gives up after 5000 ms; a failure reports onWifiConnectFail and starts no
                    // session.
                    s.connect(new InetSocketAddress(ip, pcPort), 5000);
                } catch (IOException e) {
                    Logger.d("SocketServer", "wireless connect: " + e);
                    onWifiConnectFail();
                    return;
                }
                onWifiConnectSuccess();
                startSession(s, "无线");
            }
        }, "pc-wireless").start();
    }

    /**
     * Each session gets its own thread so the thread that made the socket, such as the accept
     * loop, is not blocked.
     */
    private void startSession(final Socket s, final String type) {
        new Thread(new Runnable() {
            public void run() {
                session(s, type);
            }
        }, "pc-session").start();
    }

    private void session(Socket s, String type) {
        try {
            synchronized (this) {
                link = s;
                out = new DataOutputStream(s.getOutputStream());
                connectType = type;
                running = true;
            }
            onConnect();
            send(buildWirelessOpenCommand());
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                // Each message is a 4-byte length, then that many bytes; a prefix of 00 00 00 2A
                // means a 42-byte body.
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                // dispatch may read more from the same stream, such as a file's bytes, before the
                // next length prefix.
                dispatch(CommandBuilder.fromBytes(body), in);
            }
        } catch (IOException e) {
            Logger.d("SocketServer", "link ends: " + e);
        }
        boolean lost;
        synchronized (this) {
            // If logoff or disconnect already cleared or replaced the link, this session neither
            // closes it nor calls onDisconnected.
            lost = link == s;
            if (lost) {
                closeLink();
            }
        }
        if (lost) {
            onDisconnected();
        }
    }

    private void dispatch(CommandBuilder cb, DataInputStream in) throws IOException {
        switch (cb.getType()) {
            case 1:
                serverAddress = String.valueOf(cb.get("pcname"));
                onPcInfoUpdate();
                break;
            case 9:
                send(buildAudioListCommand());
                break;
            case 12:
                send(buildPhoneInfoCommand());
                break;
            case 2:
                onReceiveSongList(cb);
                break;
            case 3:
                // The song's raw bytes are consumed inside receiveFile before the next message is
                // read.
                receiveFile((CommandBuilder.MusicInfo) cb.get("music"), in);
                break;
            case 16:
                CommandBuilder.MusicInfo lyric = (CommandBuilder.MusicInfo) cb.get("music");
                File lyricFile = new File(getLyricSavePath(lyric.songId, lyric.name));
                lyricFile.getParentFile().mkdirs();
                // Exactly lyric.size bytes are read, keeping the stream aligned on the next length
                // prefix.
                copy(in, lyricFile, lyric.size);
                break;
            case 17:
                onCancelSongs((List<Integer>) cb.get("songids"));
                break;
            case 11:
                int songId = (Integer) cb.get("songid");
                CommandBuilder deleted = new CommandBuilder();
                deleted.setCommand(11);
                deleted.put("songid", songId);
                // The answer echoes the song id, with status 1 when the delete succeeded, else 0.
                deleted.put("status", deleteLocalMusic(songId) ? 1 : 0);
                send(deleted);
                break;
            // A keep-alive from the computer is answered with 20; a 20 from it only refreshes.
            case 19:
                handleKeepAlive();
                CommandBuilder alive = new CommandBuilder();
                alive.setCommand(20);
                send(alive);
                break;
            case 20:
                handleKeepAlive();
                break;
            case 18:
                onTransferFinish();
                break;
            default:
                Logger.d("SocketServer", "unknown type " + cb.getType());
        }
    }

    /** Receives one song into the music folder under a free name and answers with its result. */
    private void receiveFile(CommandBuilder.MusicInfo md, DataInputStream in) throws IOException {
        // Only the last path part of the sent name is kept, so any folders in it are dropped.
        File file = new File(AppSettings.getInstance().getMusicDir(), new File(md.name).getName());
        for (int n = 1; file.exists(); n++) {
            String name = new File(md.name).getName();
            int dot = name.lastIndexOf('.');
            // For example, with song.mp3 taken this gives song(1).mp3, then song(2).mp3; a name
            // with no dot, or a dot only at index 0, gets the number at its end.
            file = new File(file.getParent(), dot > 0 ? name.substring(0, dot) + "(" + n + ")" + name.substring(dot) : name + "(" + n + ")");
        }
        // The subclass learns of the file before any bytes arrive; the PcMusic it returns goes to
        // every progress call.
        PcMusic music = onFileStart(file.getPath(), md);
        long done = 0;
        try (FileOutputStream fo = new FileOutputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            while (done < md.size) {
                // Reads at most 64 KiB and never past md.size, so the following message stays
                // aligned.
                int n = in.read(buf, 0, (int) Math.min(buf.length, md.size - done));
                if (n < 0) {
                    throw new IOException("link closed during " + md.name);
                }
                fo.write(buf, 0, n);
                done += n;
                // Passes the total size and this chunk's byte count, not the running total.
                onDataReceived((int) md.size, n, md, music);
            }
        } catch (IOException e) {
            // A failure is reported, then rethrown, which ends the session.
            onFileReceived(file.getPath(), false, md);
            throw e;
        }
        // A hash of "none" skips the check; otherwise the hash FileMD5Util computes for the saved
        // file must equal md.hash.
        boolean success = "none".equals(md.hash) || md.hash.equals(new FileMD5Util().getFileHash(file));
        onFileReceived(file.getPath(), success, md);
        CommandBuilder result = new CommandBuilder();
        result.setCommand(10);
        result.put("songid", md.songId);
        result.put("status", success ? 1 : 0);
        send(result);
    }

    private static void copy(InputStream in, File file, long size) throws IOException {
        try (FileOutputStream fo = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            long done = 0;
            while (done < size) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, size - done));
                if (n < 0) {
                    throw new IOException("link closed");
                }
                fo.write(buf, 0, n);
                done += n;
            }
        }
    }

    private void send(CommandBuilder cb) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters: a body "é" is prefixed with 2.
        byte[] body = cb.build().getBytes("UTF-8");
        DataOutputStream o;
        // out is read under the object lock and written under the stream's own lock, so two
        // threads sending never interleave their frames.
        synchronized (this) {
            o = out;
        }
        if (o == null) {
            return;
        }
        synchronized (o) {
            o.writeInt(body.length);
            o.write(body);
            o.flush();
        }
    }

    /**
     * Callers hold this object's lock. Closing the socket makes the session's blocked read fail;
     * that session then finds link no longer its socket and skips onDisconnected.
     */
    private void closeLink() {
        if (link != null) {
            try {
                link.close();
            } catch (IOException e) {
                // already closed
            }
        }
        link = null;
        out = null;
        running = false;
        connectType = "";
        serverAddress = "";
    }

    /** Tells the computer the phone leaves, then closes the link and stops listening. */
    public synchronized void logoff() {
        // The goodbye (18) is sent only while a link exists; a send failure is ignored and closing
        // goes on.
        if (out != null) {
            CommandBuilder bye = new CommandBuilder();
            bye.setCommand(18);
            try {
                send(bye);
            } catch (IOException e) {
                // the link is gone already
            }
        }
        closeLink();
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException e) {
                // already closed
            }
            listener = null;
        }
    }

    /** Drops the link without a word. */
    public synchronized void disconnect() {
        // The listener stays open, so a USB computer can connect again.
        closeLink();
    }

    public boolean isRunning() {
        return running;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public synchronized String getConnectType() {
        return connectType;
    }
}
