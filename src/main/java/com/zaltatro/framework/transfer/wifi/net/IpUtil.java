/*
 * Turns the address Wi-Fi reports for this phone into dotted text.
 */
package com.zaltatro.framework.transfer.wifi.net;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zaltatro.android.app.KugouApplication;

/**
 * The phone's own address, as its Wi-Fi reports it.
 */
public class IpUtil {

    public static String getLocalIpAddress() {
        WifiManager wifi = (WifiManager) KugouApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        // The int holds the first octet in its low byte, so 0x0100A8C0 gives 192.168.0.1.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
