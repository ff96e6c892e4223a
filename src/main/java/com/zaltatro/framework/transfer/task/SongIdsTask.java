/*
 * Cancels the incoming transfer for each song id listed under "songids", then replies with a type
 * 21 command whose status is true, even when the list is empty.
 */
package com.zaltatro.framework.transfer.task;

import com.zaltatro.framework.pc.protocol.CommandBuilder;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class SongIdsTask
        extends RequestTask {

    @Override
    public void execute(SocketChannel sock) {
        ArrayList songIds = (ArrayList) this.message.get("songids");
        if ((songIds != null) && (songIds.size() > 0)) {
            for (int i = 0; i < songIds.size(); i++) {
                // Each entry must be an Integer. Any other type throws, and no reply is sent.
                this.sender.cancelIncoming(((Integer) songIds.get(i)).intValue());
            }
        }
        CommandBuilder response = new CommandBuilder();
        response.setType(21);
        response.put("status", Boolean.valueOf(true));
        this.sender.sendMessage(response.build());
    }
}
