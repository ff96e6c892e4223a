/*
 * Keeps at most one link in a static field. Each create method releases the previous link before
 * building and storing the new one. Every method locks the class, so a release cannot interleave
 * with a create.
 */
package com.zaltatro.framework.transfer.wifi;

import android.content.Context;

import com.zaltatro.framework.transfer.AbstractWifiAp;

/**
 * Holds the one current link with a peer phone; opening a new one ends the old.
 */
public class ApTransferManager {

    private static AbstractWifiAp current;

    public static synchronized ApClient createClient(Context context) {
        release();
        ApClient client = new ApClient(context);
        current = client;
        return client;
    }

    public static synchronized ApServer createServer(Context context) {
        release();
        ApServer server = new ApServer(context);
        current = server;
        return server;
    }

    public static synchronized AbstractWifiAp getCurrent() {
        return current;
    }

    public static synchronized void release() {
        if (current != null) {
            current.release();
            // Cleared after release, so a second release() call does nothing.
            current = null;
        }
    }
}
