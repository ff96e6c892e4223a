/*
 * Receives one music file from the socket and saves it into the music directory, then reports the
 * outcome. Bytes stream into a temporary file beside the target. The file is checked for exact
 * length and, unless the hash is "none", for a matching MD5. It is then renamed to a free name and
 * scanned for a library id. While the transfer runs, the socket is registered as the song's
 * channel and progress goes to its PcMusic entry. A type 10 reply with name, song id, status and
 * library id ends every run that gets past the metadata lookup.
 */
package com.zaltatro.framework.transfer.task;

import android.content.Intent;

import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.app.statistics.SongStatistics;
import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.utils.FileMD5Util;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.pc.protocol.CommandBuilder;
import com.zaltatro.framework.service.util.PlaybackServiceUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

public class ReceiveFileTask extends RequestTask {
    // true if the path resolves to a location below the given directory
    private static boolean isInsideDir(String dir, String path) throws IOException {
        // Canonical paths resolve ".." segments and symlinks. Ensuring the base ends with a
        // separator makes the prefix test stop at a directory boundary, so "/music2/x" does not
        // pass for "/music".
        String base = new File(dir + File.separator).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(base);
    }

    // appends an increasing number to the path until no such file exists
    private static synchronized String findUnusedPath(String path) {
        String str = path;
        int i = 0;
        // Example: if "song.mp3tmp" exists, it tries "song.mp3tmp1", then "song.mp3tmp2", and so
        // on.
        while (new File(str).exists()) {
            i++;
            str = path + i;
        }
        return str;
    }

    // inserts "(n)" before the extension until no such file exists, replacing an existing "(n)" suffix
    private static synchronized String findUnusedFileName(String path) {
        String str = path;
        String fileName = path;
        // Example: if "a.mp3" exists it yields "a(1).mp3". For an existing "a(2).mp3" the "(2)" is
        // stripped first, so numbering restarts from "a(1).mp3".
        int i = path.lastIndexOf('.');
        if (i > 0) {
            fileName = path.substring(0, i);
            if (fileName.matches(".+\\(\\d+\\)")) {
                i = fileName.lastIndexOf("(");
                if (i > 0) {
                    fileName = fileName.substring(0, i);
                }
            }
        }
        int j = 0;
        String ext = DeviceInfo.getExtension(path);
        while (new File(str).exists()) {
            j++;
            str = fileName + "(" + j + ")." + ext;
        }
        return str;
    }

    @Override
    public void execute(SocketChannel sock) {
        boolean success = false;
        long trackId = -1L;
        // A missing "music" entry throws here, outside the try, so no status update or reply is
        // sent.
        CommandBuilder.MusicInfo musicMeta = (CommandBuilder.MusicInfo) this.message.get("music");
        long filesize = musicMeta.size;
        long size = 0L;
        String musicDir = AppSettings.getInstance().getMusicDir();
        String targetPath = musicDir + File.separator + musicMeta.name;
        // Both the target and the temporary path are checked against the music directory before
        // anything is written. A name with ".." escaping it ends in the catch with status 3.
        String temPath = findUnusedPath(targetPath + "tmp");

        File temFile = new File(temPath);
        RandomAccessFile temFileFD = null;
        // May be null for an unknown song id. Every field update below is guarded, while
        // notifyStatus and notifyProgress receive it as is.
        PcMusic recvFile = this.sender.getIncomingMusic(musicMeta.songId);
        try {
            if (!isInsideDir(musicDir, targetPath) || !isInsideDir(musicDir, temPath)) {
                throw new IOException("file name outside music directory: " + musicMeta.name);
            }
            if (recvFile != null) {
                this.sender.putIncomingChannel(recvFile.songId, sock);
                recvFile.fileSize = filesize;
                recvFile.status = 0;
            }
            this.sender.notifyStatus(recvFile);
            temFileFD = new RandomAccessFile(temFile, "rw");

            FileChannel fcOut = temFileFD.getChannel();
            ByteBuffer bufferFile = ByteBuffer.allocate(524288);
            // Each outer pass fills at most one 524288-byte buffer. Example: for filesize 600000,
            // the first pass limits the buffer to 524288 bytes and the second to 75712.
            while (size < filesize) {
                long readsize = 0L;
                long count;
                // fill the buffer up to its capacity or up to the bytes still expected
                ((Buffer) bufferFile).limit((int) Math.min(524288L, filesize - size));
                // Reads until the chunk is full or the stream ends. A count of -1 leaves the inner
                // loop, the partial chunk is still written, and the outer loop then stops.
                do {
                    count = sock.read(bufferFile);
                    if (count == -1L) {
                        break;
                    }
                    this.sender.markAlive();
                    readsize += count;
                } while ((readsize < 524288L) && ((filesize - size >= 524288L) || (readsize < filesize - size)));
                ((Buffer) bufferFile).flip();
                // FileChannel.write may write only part of the buffer, so it repeats until the
                // buffer is drained.
                while (bufferFile.hasRemaining()) {
                    fcOut.write(bufferFile);
                }
                this.sender.markAlive();
                ((Buffer) bufferFile).clear();
                size += readsize;
                if (recvFile != null) {
                    recvFile.transferredSize = size;
                }
                this.sender.notifyProgress(recvFile);
                if (count == -1L) {
                    break;
                }
            }
            Logger.d("ORWEN", "totalRead == " + size);
            Logger.d("ORWEN", "filesize == " + filesize);
            Logger.d("ORWEN", "filesize == " + filesize);
            Logger.d("ORWEN", "md.name == " + musicMeta.name);
            Logger.d("ORWEN", "file.name == " + temFile.getName());
            Logger.d("ORWEN", "md.hash == " + musicMeta.hash);
            Logger.d("ORWEN", "new FileMD5Util().getFileHash(mFile) == " + new FileMD5Util().getFileHash(temFile));
            // A stream that ended early fails the size test and ends with status 2. A null hash
            // throws and ends with status 3.
            if ((size == filesize) && (("none".equals(musicMeta.hash)) || (musicMeta.hash.equals(new FileMD5Util().getFileHash(temFile))))) {
                success = true;

                // The free name is chosen only after verification. It is checked again because
                // findUnusedFileName rewrites the base name.
                String targetFileName = findUnusedFileName(targetPath);
                if (!isInsideDir(musicDir, targetFileName)) {
                    throw new IOException("file name outside music directory: " + musicMeta.name);
                }
                DeviceInfo.renameFile(temPath, targetFileName);
                trackId = PlaybackServiceUtil.scanSingleFile(targetFileName, false);
            }
            if (success) {
                KugouApplication.getContext().sendBroadcast(new Intent("com.zaltatro.android.scan_over"));
                if (recvFile != null) {
                    recvFile.transferredSize = filesize;
                    recvFile.localSongId = trackId;
                    recvFile.status = 1;
                }
                SongStatistics.onSongAdded(trackId);
            } else {
                // A failed check sets status 2 and an exception sets 3. transferredSize becomes
                // filesize in every outcome.
                if (recvFile != null) {
                    recvFile.transferredSize = filesize;
                    recvFile.status = 2;
                }
            }
            this.sender.notifyStatus(recvFile);
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
            if (recvFile != null) {
                recvFile.transferredSize = filesize;
                recvFile.status = 3;
            }
            this.sender.notifyStatus(recvFile);
        }
        finally {
            // Runs on every outcome: the song's channel is unregistered and the temporary file
            // handle is closed. A close failure is only printed.
            if (recvFile != null) {
                this.sender.removeIncomingChannel(recvFile.songId);
            }
            if (temFileFD != null) {
                try {
                    temFileFD.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }
        // The reply is built after cleanup whether or not the transfer succeeded.
        CommandBuilder filerespon = new CommandBuilder();
        filerespon.setType(10);
        filerespon.put("name", musicMeta.name);
        filerespon.put("songid", Integer.valueOf(musicMeta.songId));
        Logger.d("BRANT", "recevie file finish,id:" + trackId);
        if (success) {
            // A scan that returns a negative id still reports status 0, even though the renamed
            // file is kept.
            if (trackId > -1L) {
                filerespon.put("status", Integer.valueOf(1));
                filerespon.put("sid", Long.valueOf(trackId));
            } else {
                filerespon.put("status", Integer.valueOf(0));
                filerespon.put("sid", Integer.valueOf(-1));
            }
        } else {
            // On failure the temporary file is deleted. On success it has already been renamed
            // away.
            if ((temFile != null) && (temFile.exists())) {
                temFile.delete();
            }
            filerespon.put("status", Integer.valueOf(0));
            filerespon.put("sid", Integer.valueOf(-1));
        }
        this.sender.sendMessage(filerespon.build());
    }
}
