package com.zaltatro.framework.transfer;

import com.zaltatro.framework.transfer.link.model.DeviceInfo;

/**
 * Events of the link with the peer phone. They arrive on the transfer threads.
 */
public interface FileCallback {

    void onFileReceived(String path);

    void onDeviceConnected(DeviceInfo who);

    void onDeviceDisconnected(DeviceInfo who);
}
