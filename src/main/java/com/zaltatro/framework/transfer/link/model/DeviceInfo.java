package com.zaltatro.framework.transfer.link.model;

/**
 * A phone on the link: its name and its storage size in bytes.
 */
public class DeviceInfo {

    private final String name;
    private final long storageSize;

    public DeviceInfo(String name, long storageSize) {
        this.name = name;
        this.storageSize = storageSize;
    }

    public String getName() {
        return name;
    }

    public long getStorageSize() {
        return storageSize;
    }
}
