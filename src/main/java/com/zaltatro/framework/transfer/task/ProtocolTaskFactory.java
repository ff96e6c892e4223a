/*
 * Turns a decoded command into a fresh handler object for its type. A static table, filled once
 * when the class loads, maps eight command types to task classes. createTask looks up the
 * command's type and builds a new instance through the no-argument constructor. It does not call
 * setSender or setMessage, so the caller must do both before execute.
 */
package com.zaltatro.framework.transfer.task;

import com.zaltatro.framework.pc.protocol.CommandBuilder;

import java.util.HashMap;

public class ProtocolTaskFactory extends RequestDecoder {
    // protocol command type -> task that handles it
    private static HashMap<Integer, Class<? extends RequestTask>> taskClasses = new HashMap<>();

    static {
        taskClasses.put(Integer.valueOf(1), ConnectPcTask.class);
        taskClasses.put(Integer.valueOf(19), SendUserIdTask.class);
        taskClasses.put(Integer.valueOf(20), KeepAliveTask.class);
        taskClasses.put(Integer.valueOf(2), MusicListTask.class);
        taskClasses.put(Integer.valueOf(18), Protocol18Task.class);
        taskClasses.put(Integer.valueOf(3), ReceiveFileTask.class);
        taskClasses.put(Integer.valueOf(10), SongStatusTask.class);
        taskClasses.put(Integer.valueOf(17), SongIdsTask.class);
    }

    @Override
    public RequestTask createTask(CommandBuilder protocol) {
        RequestTask task = null;
        // The result is null for a null command, for an unmapped type, or when instantiation
        // fails. The failure is only printed, so callers must check for null.
        if (protocol != null) {
            Class<? extends RequestTask> klass = taskClasses.get(protocol.getType());
            if (klass != null) {
                try {
                    task = klass.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return task;
    }
}
