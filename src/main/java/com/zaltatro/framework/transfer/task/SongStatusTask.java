package com.zaltatro.framework.transfer.task;

import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;

import java.nio.channels.SocketChannel;

/**
 * Records a final status for one song, then marks no song as sending and sends the next queued one.
 */
public class SongStatusTask extends RequestTask {
    @Override
    public void execute(SocketChannel sock) {
        // Both fields must be present; a missing one throws when unboxed.
        int status = ((Integer) message.get("status")).intValue();
        int songId = ((Integer) message.get("songid")).intValue();
        PcMusic pcMusic = sender.getOutgoingMusic(songId);
        // Status 0 maps to 7 and any other value to 6. An unknown song id leaves nothing to
        // update.
        if (status == 0) {
            if (pcMusic != null)
                pcMusic.status = 7;
        } else if (pcMusic != null) {
            pcMusic.status = 6;
        }
        sender.notifyStatus(pcMusic);
        sender.setSending(false);
        sender.sendNextFile();
    }
}
