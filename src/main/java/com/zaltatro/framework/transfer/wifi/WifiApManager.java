package com.zaltatro.framework.transfer.wifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi as the transfer sees it: its hotspot, scans and the network it joins.
 */
public class WifiApManager {

    /** The system's hotspot state broadcast (sticky) and its enabled value. */
    private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    private static final int WIFI_AP_STATE_ENABLED = 13;

    private final Context context;
    private final WifiManager wifiManager;

    public WifiApManager(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** Opens the hotspot with config, or closes it. */
    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        if (!enabled) {
            return wifiManager.stopSoftAp();
        }
        wifiManager.setWifiApConfiguration(config);
        return wifiManager.startSoftAp(config);
    }

    public void setWifiApState(boolean enabled) {
        setWifiApEnabled(wifiManager.getWifiApConfiguration(), enabled);
    }

    public boolean isWifiApEnabled() {
        Intent state = context.registerReceiver(null, new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION));
        return state != null && state.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WIFI_AP_STATE_ENABLED;
    }

    public void connectToNetwork(WifiConfiguration config) {
        wifiManager.setWifiEnabled(true);
        wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
    }

    public WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    public boolean startScan() {
        wifiManager.setWifiEnabled(true);
        return wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    /** The joined network's gateway, which is the peer's hotspot, as a dotted address. */
    public String getGatewayAddress() {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        int ip = dhcp.gateway;
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /** An open network named ssid. */
    public static WifiConfiguration createWifiConfig(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return config;
    }

    /** The network of a scan result, open or with a WPA password; null without a scan result. */
    public static WifiConfiguration createWifiConfigForScan(String name, String pwd, ScanResult scan) {
        if (scan == null) {
            return null;
        }
        WifiConfiguration config = createWifiConfig(name);
        if (pwd != null && pwd.length() > 0) {
            config.allowedKeyManagement.clear();
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + pwd + "\"";
        }
        return config;
    }
}
