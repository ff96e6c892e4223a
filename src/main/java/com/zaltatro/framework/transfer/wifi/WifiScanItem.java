package com.zaltatro.framework.transfer.wifi;

import android.net.wifi.ScanResult;

/**
 * A peer's hotspot found by a scan.
 */
public class WifiScanItem {

    private final ScanResult scanResult;

    public WifiScanItem(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }
}
