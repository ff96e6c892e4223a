package com.zaltatro.framework.transfer.task;

import com.zaltatro.common.utils.Logger;

import java.nio.channels.SocketChannel;

/**
 * Only logs and calls markAlive; no reply is sent.
 */
public class KeepAliveTask extends RequestTask {
    @Override
    public void execute(SocketChannel sock) {
        Logger.d("ORWEN", "RecvKeepAliveRequestTask--->doRespond");
        sender.markAlive();
    }
}
