/*
 * The host calls listen(), whose accept thread gives each connection a daemon thread of its own.
 * There a HELLO connection becomes the link and any other is read as one file. The joined phone
 * calls connect(), which blocks on the link. addFile() puts each file on a single-thread queue, so
 * files go out one after another. Each file's progress lives in a ShareFileInfo in files and is
 * reported to the state callbacks from the thread that moves it. transfers maps the tags of files
 * in flight to their sockets, so removeFile() and close() can cut them.
 */
package com.zaltatro.framework.transfer.wifi.share;

import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.transfer.FileCallback;
import com.zaltatro.framework.transfer.StateCallback;
import com.zaltatro.framework.transfer.link.model.DeviceInfo;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Moves files between the two phones over TCP. The hotspot host listens; the phone that joined
 * its hotspot connects, and each side introduces itself on that link (HELLO: name, storage size).
 * Every file then goes on a connection of its own from the joined phone (FILE: tag, name, size,
 * the bytes), which the receiver answers with one byte once the whole file is written. Files
 * are keyed by their transfer tag.
 */
public class WifiHotspotController {

    private static final String TAG = "WifiAp";
    private static final int HELLO = 1;
    private static final int FILE = 2;
    /**
     * Each read is capped at 64 KiB, so a progress callback fires at least once per 64 KiB moved.
     */
    private static final int BUFFER = 64 * 1024;

    /**
     * Copy-on-write lists let transfer threads iterate callbacks while screens add or remove them.
     */
    private final List<FileCallback> callbacks = new CopyOnWriteArrayList<FileCallback>();
    private final List<StateCallback> stateCallbacks = new CopyOnWriteArrayList<StateCallback>();
    /**
     * Every file seen by this side, sent or received, keyed by tag. Entries stay after they finish
     * until removeFile forgets a deleted one.
     */
    private final Map<String, ShareFileInfo> files = new ConcurrentHashMap<String, ShareFileInfo>();
    /** The connections of the files moving now, by tag. */
    private final Map<String, Closeable> transfers = new ConcurrentHashMap<String, Closeable>();
    /**
     * With one thread, queued files go out strictly in order and at most one sends at a time.
     */
    private final ExecutorService sendQueue = Executors.newSingleThreadExecutor();
    /**
     * Tags start at 1 and are unique only within this controller; the receiver reuses the sender's
     * tag.
     */
    private final AtomicInteger nextTag = new AtomicInteger();
    private final File receiveDir;
    private volatile DeviceInfo self;
    /**
     * Set by holdLink while a link is open, so close() can end it.
     */
    private volatile Socket link;
    private volatile ServerSocket serverSocket;
    /**
     * Set only by connect(), together with peerPort; until then addFile() refuses files.
     */
    private volatile String peerHost;
    private volatile int peerPort;

    /** receiveDir is where the peer's files land; null on a phone that only sends. */
    public WifiHotspotController(File receiveDir) {
        this.receiveDir = receiveDir;
    }

    public void setDeviceProfile(DeviceInfo profile) {
        self = profile;
    }

    public void addCallback(FileCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(FileCallback callback) {
        callbacks.remove(callback);
    }

    public void addStateCallback(StateCallback callback) {
        stateCallbacks.add(callback);
    }

    public ShareFileInfo getFileInfo(String key) {
        return files.get(key);
    }

    /** Listens for the peer on port (the hotspot host). */
    public void listen(int port) throws IOException {
        // Binding fails with an IOException if the port is taken, and the caller sees it before
        // any thread starts.
        serverSocket = new ServerSocket(port);
        start(new Runnable() {
            public void run() {
                try {
                    // Loops until close() closes serverSocket, which makes accept() throw and ends
                    // this thread.
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        start(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    Logger.debug(TAG, "server closed: " + e);
                }
            }
        });
    }

    /** Joins the host at host:port and introduces both phones; blocks until the link ends. */
    public void connect(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // HELLO and this phone's profile go out first, matching what serve() expects as the first
        // int.
        out.writeInt(HELLO);
        writeDevice(out, self);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The host's leading int is read and not checked; its profile follows.
        in.readInt();
        DeviceInfo device = readDevice(in);
        // Set only after both introductions, so addFile() accepts files once the host has
        // answered.
        peerHost = host;
        peerPort = port;
        holdLink(socket, in, device);
    }

    /** Queues a local file for the peer; false when no peer to send to. */
    public boolean addFile(ShareFile file) {
        // No peer yet, and the host side never calls connect(), so it always returns false here.
        if (peerHost == null) {
            return false;
        }
        File source = new File(file.getFilePath());
        final ShareFileInfo info = new ShareFileInfo(source.getName(), file.getFilePath(),
                String.valueOf(nextTag.incrementAndGet()), source.length());
        files.put(info.getTransferTag(), info);
        // Reported as STARTED before queueing, so screens can list the file while it waits.
        notifyState(info);
        sendQueue.execute(new Runnable() {
            public void run() {
                send(info);
            }
        });
        return true;
    }

    /** Cancels a file that is queued or moving; a file that arrived and was deleted is forgotten. */
    public void removeFile(ShareFile file) {
        // Matches by path, so every entry with that path is handled, including repeats of one
        // file.
        for (ShareFileInfo info : files.values()) {
            if (!info.getFilePath().equals(file.getFilePath())) {
                continue;
            }
            // A deleted received file is only dropped from files, and no callback fires.
            if (file.isDeleted()) {
                files.remove(info.getTransferTag());
            } else if (info.state != ShareFileInfo.STATE_DONE && info.state != ShareFileInfo.STATE_CANCELLED) {
                // Shares a lock with send(). Either send() has already registered its socket,
                // which is closed here so send() fails into CANCELLED, or the file is marked
                // CANCELLED here and send() skips it.
                synchronized (transfers) {
                    Closeable connection = transfers.get(info.getTransferTag());
                    if (connection != null) {
                        close(connection);
                    } else {
                        finish(info, ShareFileInfo.STATE_CANCELLED);
                    }
                }
            }
        }
    }

    /** Ends the link, the listening socket and every transfer. */
    public void close() {
        // Cleared first, so the disconnections and cancellations caused below reach no listener.
        callbacks.clear();
        stateCallbacks.clear();
        close(serverSocket);
        close(link);
        for (Closeable connection : transfers.values()) {
            close(connection);
        }
        // shutdownNow drops queued files without running them, and their infos stay STARTED.
        sendQueue.shutdownNow();
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The first int decides the connection: HELLO makes it the link, and anything else is
            // read as a file.
            if (in.readInt() == HELLO) {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(HELLO);
                writeDevice(out, self);
                holdLink(socket, in, readDevice(in));
            } else {
                receive(socket, in);
            }
        } catch (IOException e) {
            Logger.debug(TAG, "connection ended: " + e);
        } finally {
            // Closes the socket once the link or the file on it is done, in every case.
            close(socket);
        }
    }

    /** Announces the peer, then waits on the link until it ends. */
    private void holdLink(Socket socket, DataInputStream in, DeviceInfo peer) throws IOException {
        link = socket;
        for (FileCallback callback : callbacks) {
            callback.onDeviceConnected(peer);
        }
        try {
            while (in.read() != -1) {
                // the link carries nothing after the introductions
            }
        } finally {
            // Runs on end of stream or on error, so the peer is reported gone either way.
            link = null;
            for (FileCallback callback : callbacks) {
                callback.onDeviceDisconnected(peer);
            }
        }
    }

    private void send(ShareFileInfo info) {
        Socket socket = null;
        InputStream source = null;
        try {
            // Each file opens a new connection to the host that connect() reached.
            socket = new Socket(peerHost, peerPort);
            // Checked and registered under removeFile()'s lock, so removeFile() finds either this
            // socket or a CANCELLED state that this check sees.
            synchronized (transfers) {
                // cancelled while queued
                if (info.state == ShareFileInfo.STATE_CANCELLED) {
                    return;
                }
                transfers.put(info.getTransferTag(), socket);
            }
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(FILE);
            out.writeUTF(info.getTransferTag());
            out.writeUTF(info.getFileName());
            File file = new File(info.getFilePath());
            // The size is read from the file now, and copy() sends that many bytes unless the file
            // ends early.
            out.writeLong(file.length());
            source = new FileInputStream(file);
            copy(source, out, info, file.length());
            out.flush();
            // Waits for the receiver's one byte, which it writes only after storing the whole
            // file. End of stream means it dropped the file.
            if (socket.getInputStream().read() == -1) {
                throw new IOException("peer stopped the file");
            }
            finish(info, ShareFileInfo.STATE_DONE);
        } catch (IOException e) {
            Logger.debug(TAG, "send " + info.getFileName() + ": " + e);
            // Any failure, including a socket closed by removeFile() or close(), ends as
            // CANCELLED.
            finish(info, ShareFileInfo.STATE_CANCELLED);
        } finally {
            // Removed in every case, so removeFile() finds no socket for a finished tag.
            transfers.remove(info.getTransferTag());
            close(source);
            close(socket);
        }
    }

    private void receive(Socket socket, DataInputStream in) throws IOException {
        String tag = in.readUTF();
        // Only the last path part of the sent name is kept, so "a/b.mp3" lands as "b.mp3" in
        // receiveDir.
        String name = new File(in.readUTF()).getName();
        long size = in.readLong();
        receiveDir.mkdirs();
        File target = freeFile(name);
        ShareFileInfo info = new ShareFileInfo(name, target.getPath(), tag, size);
        files.put(tag, info);
        // Registered so that removeFile() or close() can cut this file by closing the socket.
        transfers.put(tag, socket);
        notifyState(info);
        OutputStream out = new FileOutputStream(target);
        try {
            // A read error is logged, not thrown, so the size check below decides the outcome.
            copy(in, out, info, size);
        } catch (IOException e) {
            Logger.debug(TAG, "receive " + name + ": " + e);
        } finally {
            close(out);
            transfers.remove(tag);
        }
        // Any missing byte, from end of stream or an error, deletes the partial file as CANCELLED,
        // and the sender then gets no reply byte.
        if (info.transferred < size) {
            target.delete();
            finish(info, ShareFileInfo.STATE_CANCELLED);
            return;
        }
        finish(info, ShareFileInfo.STATE_DONE);
        for (FileCallback callback : callbacks) {
            callback.onFileReceived(target.getPath());
        }
        // Sent only after DONE and the file callbacks, telling the sender the whole file is
        // stored.
        socket.getOutputStream().write(1);
    }

    private void copy(InputStream in, OutputStream out, ShareFileInfo info, long size) throws IOException {
        byte[] buffer = new byte[BUFFER];
        // info.transferred is both the reported progress and the loop counter, and it starts at 0
        // for each new info.
        while (info.transferred < size) {
            // Never asks for more than remains, so bytes past size stay unread: 100 KiB left reads
            // 64 KiB, then 36 KiB.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, size - info.transferred));
            if (read == -1) {
                // Returns with transferred below size; receive() checks this count, while send()
                // relies on the reply byte instead.
                return;
            }
            out.write(buffer, 0, read);
            info.transferred += read;
            // Set on every chunk, so STARTED lasts only until the first bytes move.
            info.state = ShareFileInfo.STATE_RUNNING;
            notifyState(info);
        }
    }

    /** name in the receive folder, or name(n).ext when taken. */
    private File freeFile(String name) {
        File file = new File(receiveDir, name);
        int dot = name.lastIndexOf('.');
        // With no dot, or only a leading one, the whole name is the base: ".cfg" becomes
        // ".cfg(1)", and "song.mp3" becomes "song(1).mp3", then "song(2).mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            file = new File(receiveDir, base + "(" + n + ")" + ext);
        }
        return file;
    }

    private void finish(ShareFileInfo info, int state) {
        info.state = state;
        notifyState(info);
    }

    private void notifyState(ShareFileInfo info) {
        for (StateCallback callback : stateCallbacks) {
            callback.onStateChanged(info);
        }
    }

    private static void writeDevice(DataOutputStream out, DeviceInfo device) throws IOException {
        // The order must match readDevice, name then storage size. The flush sends the profile
        // before the caller waits for the reply.
        out.writeUTF(device.getName());
        out.writeLong(device.getStorageSize());
        out.flush();
    }

    private static DeviceInfo readDevice(DataInputStream in) throws IOException {
        return new DeviceInfo(in.readUTF(), in.readLong());
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable, TAG);
        // Daemon threads do not keep the process alive while blocked in accept() or read().
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Closeable closeable) {
        // Accepts null and only logs close errors, so the cleanup in finally blocks and in close()
        // does not throw.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.debug(TAG, "close: " + e);
            }
        }
    }
}
