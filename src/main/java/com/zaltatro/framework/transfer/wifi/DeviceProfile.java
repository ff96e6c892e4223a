package com.zaltatro.framework.transfer.wifi;

import com.zaltatro.framework.transfer.link.model.DeviceInfo;

/**
 * This phone as it introduces itself to the peer.
 */
public class DeviceProfile extends DeviceInfo {

    public DeviceProfile(String deviceName, long storageSize) {
        super(deviceName, storageSize);
    }
}
