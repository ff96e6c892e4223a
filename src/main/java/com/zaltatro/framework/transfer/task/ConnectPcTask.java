package com.zaltatro.framework.transfer.task;

import java.nio.channels.SocketChannel;

/**
 * Passes the peer's address, port and phone name to onPeerConnected. A missing "port" throws
 * when unboxed.
 */
public class ConnectPcTask extends RequestTask {
    @Override
    public void execute(SocketChannel sock) {
        String ipAddr = (String) this.message.get("ipAddr");
        int port = ((Integer) this.message.get("port")).intValue();
        String phoneName = (String) this.message.get("phonename");
        this.sender.onPeerConnected(ipAddr, port, phoneName);
    }
}
