/*
 * Marks every song in a received music list with status 4, hands a non-empty list to the sender,
 * and then replies with a type 14 command whose status is true.
 */
package com.zaltatro.framework.transfer.task;

import com.zaltatro.android.mediatransfer.pctransfer.socket.protocol.entity.PcMusic;
import com.zaltatro.framework.pc.protocol.CommandBuilder;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

public class MusicListTask
        extends RequestTask {

    @Override
    public void execute(SocketChannel sock) {
        // A null message skips everything, including the reply.
        if (this.message != null) {
            ArrayList musics = (ArrayList) this.message.get("musics");
            if (musics != null) {
                Iterator iterator = musics.iterator();
                while (iterator.hasNext()) {
                    // Each list element must be a PcMusic, or the cast throws before any reply is
                    // sent.
                    PcMusic music = (PcMusic) iterator.next();
                    music.status = 4;
                }
            }
            // An empty or missing list still gets the reply but leaves the sender's current list
            // untouched.
            if ((musics != null) && (musics.size() > 0)) {
                this.sender.setMusicList(musics);
            }
            CommandBuilder fileResponseBuilder = new CommandBuilder();
            fileResponseBuilder.setType(14);
            fileResponseBuilder.put("status", Boolean.valueOf(true));
            this.sender.sendMessage(fileResponseBuilder.build());
        }
    }
}
