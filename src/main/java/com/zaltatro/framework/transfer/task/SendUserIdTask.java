package com.zaltatro.framework.transfer.task;

import com.zaltatro.common.account.AccountManager;
import com.zaltatro.framework.pc.protocol.CommandBuilder;

import java.nio.channels.SocketChannel;

/**
 * Replies with type 20 carrying the current account id, then calls onKeepAlive. Without a sender
 * the reply is built but never passed on.
 */
public class SendUserIdTask extends RequestTask {
    @Override
    public void execute(SocketChannel sock) {
        CommandBuilder builder = new CommandBuilder();
        builder.setType(20);
        int masterId = AccountManager.getUserId();
        builder.put("userID", Integer.valueOf(masterId));
        String params = builder.build();
        if (sender != null) {
            sender.sendMessage(params);
            sender.onKeepAlive();
        }
    }
}
