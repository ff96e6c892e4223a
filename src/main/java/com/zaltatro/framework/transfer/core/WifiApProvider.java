package com.zaltatro.framework.transfer.core;

import android.content.Context;

import com.zaltatro.framework.transfer.wifi.ApTransferManager;

/**
 * The screens' name for ApTransferManager, the one holder of the current link.
 */
public class WifiApProvider {

    /** The current link, opened by the entry screen. */
    public static WifiAp obtain(Context context) {
        return ApTransferManager.getCurrent();
    }

    public static void release() {
        ApTransferManager.release();
    }
}
