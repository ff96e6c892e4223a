/*
 * Handles one request from the peer, usually on a worker thread. The raw bytes are parsed into a
 * CommandBuilder. The decoder turns that into a RequestTask, which is given the server as its
 * sender and executes against the channel. The channel is closed in every outcome, so each
 * connection carries a single request.
 */
package com.zaltatro.framework.transfer;

import com.zaltatro.framework.pc.protocol.CommandBuilder;
import com.zaltatro.framework.transfer.task.RequestDecoder;
import com.zaltatro.framework.transfer.task.RequestTask;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class PcRequestHandler implements Runnable {
    private static final String TAG = PcRequestHandler.class.getSimpleName();

    private byte[] message = null;
    private SocketChannel channel = null;
    private PcTransferServer server;
    private RequestDecoder decoder;

    /**
     * 请求处理者
     *
     * @param message 请求字节数组
     * @param sc      请求通道
     */
    public PcRequestHandler(byte[] message, SocketChannel sc, RequestDecoder decoder, PcTransferServer server) {
        this.message = message;
        this.decoder = decoder;
        this.channel = sc;
        this.server = server;
    }

    @Override
    public void run() {

        try {
            CommandBuilder protocol = CommandBuilder.fromBytes(message);
            RequestTask task = decoder.decode(protocol);
            // A null task, as when the decoder has no task for the command, does nothing, and the
            // channel is still closed.
            if (task != null) {
                task.setSender(server);
                task.setMessage(protocol);
                task.execute(channel);
            }
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions still propagate after the finally
            // block closes the channel.
            e.printStackTrace();
        } finally {
            if (channel != null) {
                try {
                    // Close failures are ignored because the request is already finished or
                    // abandoned.
                    channel.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
