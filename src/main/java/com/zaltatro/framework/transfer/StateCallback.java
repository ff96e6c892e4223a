package com.zaltatro.framework.transfer;

import com.zaltatro.framework.transfer.wifi.share.ShareFileInfo;

/**
 * A shared file changed state: 1 started, 2 moving, 3 done, 4 cancelled.
 */
public interface StateCallback {

    void onStateChanged(ShareFileInfo info);
}
