/*
 * Hands out Wi-Fi locks that keep the radio at full performance while a transfer runs. Each Lock
 * creates its system lock lazily on the first acquire, from the application context, and reuses it
 * afterwards.
 */
package com.zaltatro.common.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zaltatro.android.app.KugouApplication;

/**
 * Makes the locks that keep Wi-Fi up while a transfer runs.
 */
public class LockManager {

    private static final LockManager instance = new LockManager();

    public static LockManager getInstance() {
        return instance;
    }

    public Lock createLock() {
        return new Lock();
    }

    public static class Lock {

        private WifiManager.WifiLock wifiLock;

        public synchronized void acquire() {
            if (wifiLock == null) {
                WifiManager wifi = (WifiManager) KugouApplication.getContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "transfer");
                // A lock that is not reference-counted is undone by one release, however many
                // times acquire ran before.
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        }

        public synchronized void release() {
            // Releasing before any acquire finds no lock and does nothing.
            if (wifiLock != null) {
                wifiLock.release();
            }
        }
    }
}
