/*
 * Base for handlers of one decoded protocol command. setSender and setMessage must be called
 * first, because execute reads the message's fields and acts through the sender.
 */
package com.zaltatro.framework.transfer.task;

import com.zaltatro.framework.pc.protocol.CommandBuilder;
import com.zaltatro.framework.transfer.PcMusicRepository;

import java.nio.channels.SocketChannel;

public abstract class RequestTask {
    protected PcMusicRepository sender;
    protected CommandBuilder message;

    public void setSender(PcMusicRepository sender) {
        this.sender = sender;
    }

    public void setMessage(CommandBuilder message) {
        this.message = message;
    }

    public abstract void execute(SocketChannel sock);
}
