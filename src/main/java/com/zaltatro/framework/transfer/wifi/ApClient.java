/*
 * Registers for scan and network-state broadcasts when built, and starts a scan at once. After
 * each scan it keeps only hotspots named with the server's prefix and passes them to the
 * listeners. connect() records the target name, moves to CONNECTING and asks Wi-Fi to join. Each
 * later network-state broadcast reruns linkIfJoined until Wi-Fi reports that name and a gateway. A
 * background thread then links with the peer's controller and sets IDLE once that link ends. This
 * side only sends files, through a controller that has no receive folder.
 */
package com.zaltatro.framework.transfer.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.transfer.AbstractWifiAp;
import com.zaltatro.framework.transfer.HotspotState;
import com.zaltatro.framework.transfer.wifi.share.ShareFile;
import com.zaltatro.framework.transfer.wifi.share.WifiHotspotController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sending phone: scans for the peers' hotspots, joins the one chosen and links with the peer
 * through the hotspot's gateway.
 */
public class ApClient extends AbstractWifiAp {

    /**
     * Called after every scan with the matching hotspots, even when the list is empty.
     */
    public interface OnScanResultListener {
        void onScanResult(List<WifiScanItem> scanResults);
    }

    private OnPeerFoundListener peerFoundListener;
    private OnScanResultListener scanResultListener;
    /**
     * Written by connect() and read in broadcast callbacks, so it is kept volatile.
     */
    private volatile String targetSsid;

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The only other registered action is the network-state change, and each one checks
            // again whether the join has finished.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                onScanResults();
            } else {
                linkIfJoined();
            }
        }
    };

    public ApClient(Context context) {
        super(context);
        // A null receive folder means this side never stores incoming files.
        hotspotController = new WifiHotspotController(null);
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.context.registerReceiver(wifiReceiver, filter, Context.RECEIVER_EXPORTED);
        // WifiApManager turns Wi-Fi on before it scans, so this works even with Wi-Fi off.
        wifiManager.startScan();
    }

    public void setDeviceProfile(DeviceProfile profile) {
        hotspotController.setDeviceProfile(profile);
    }

    public void setOnPeerFoundListener(OnPeerFoundListener listener) {
        peerFoundListener = listener;
    }

    public void setOnScanResultListener(OnScanResultListener listener) {
        scanResultListener = listener;
    }

    /** Scans again; the hotspots found go to the scan result listener. */
    public void startScan() {
        wifiManager.startScan();
    }

    /** Joins the peer's hotspot ssid; the link follows once the phone is on it. */
    public void connect(String ssid) {
        // Set before the join request, so the broadcasts that request triggers compare against the
        // new name.
        targetSsid = ssid;
        setState(HotspotState.CONNECTING);
        wifiManager.connectToNetwork(WifiApManager.createWifiConfig(ssid));
        // Checked at once in case the phone is already on that hotspot and no further broadcast
        // comes.
        linkIfJoined();
    }

    @Override
    public boolean doStartSharing(ShareFile file) {
        return hotspotController.addFile(file);
    }

    @Override
    public void release() {
        context.unregisterReceiver(wifiReceiver);
        super.release();
    }

    private void onScanResults() {
        List<WifiScanItem> items = new ArrayList<WifiScanItem>();
        for (ScanResult result : wifiManager.getScanResults()) {
            // Only hotspots named with ApServer's prefix count as peers: "ZTAP-Phone" passes, a
            // home network does not.
            if (result.SSID != null && result.SSID.startsWith(ApServer.SSID_PREFIX)) {
                items.add(new WifiScanItem(result));
            }
        }
        // The peer listener fires only when at least one hotspot matched.
        if (!items.isEmpty() && peerFoundListener != null) {
            peerFoundListener.onPeerFound();
        }
        if (scanResultListener != null) {
            scanResultListener.onScanResult(items);
        }
    }

    /** Links with the peer when the phone is on the chosen hotspot and has its gateway. */
    private void linkIfJoined() {
        WifiInfo info = wifiManager.getWifiInfo();
        final String host = wifiManager.getGatewayAddress();
        // Returns unless a join is pending, Wi-Fi reports a connection with a gateway, and the
        // names match. Android reports the name in quotes, so target ZTAP-x must equal "ZTAP-x"
        // with its quotes.
        if (state != HotspotState.CONNECTING || info == null || host == null
                || !("\"" + targetSsid + "\"").equals(info.getSSID())) {
            return;
        }
        // Set before the thread starts, so a second broadcast no longer finds CONNECTING and
        // starts no second link.
        setState(HotspotState.CONNECTED);
        // The controller's connect() blocks until the link ends, so it runs off the broadcast
        // thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    acquireLock();
                    hotspotController.connect(host, ApServer.PORT);
                } catch (IOException e) {
                    Logger.debug("WifiAp", "link: " + e);
                } finally {
                    // Whether the link failed or ended normally, the state returns to IDLE, and
                    // linking again needs a new connect().
                    setState(HotspotState.IDLE);
                }
            }
        }).start();
    }
}
