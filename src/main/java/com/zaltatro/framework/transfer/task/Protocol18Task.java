package com.zaltatro.framework.transfer.task;

import java.nio.channels.SocketChannel;

/**
 * Type 18: the peer left the transfer.
 */
public class Protocol18Task extends RequestTask {
    @Override
    public void execute(SocketChannel sock) {
        sender.notifyDisconnected();
    }
}
