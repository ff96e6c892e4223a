package com.zaltatro.framework.transfer.task;

import com.zaltatro.framework.pc.protocol.CommandBuilder;

import java.io.IOException;

/**
 * Turns a decoded message into the task that handles its type.
 */
public abstract class RequestDecoder {

    public RequestTask decode(CommandBuilder protocol) throws IOException {
        return createTask(protocol);
    }

    public abstract RequestTask createTask(CommandBuilder protocol);
}
