package com.zaltatro.framework.transfer.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.zaltatro.android.app.settings.AppSettings;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.transfer.AbstractWifiAp;
import com.zaltatro.framework.transfer.FileCallback;
import com.zaltatro.framework.transfer.HotspotState;
import com.zaltatro.framework.transfer.link.model.DeviceInfo;
import com.zaltatro.framework.transfer.wifi.share.ShareFile;
import com.zaltatro.framework.transfer.wifi.share.WifiHotspotController;

import java.io.File;
import java.io.IOException;

/**
 * The receiving phone: opens an open hotspot named after itself and waits there for the peer,
 * whose files land in the music folder.
 */
public class ApServer extends AbstractWifiAp {

    /** Hotspots of this transfer are named with this prefix. */
    public static final String SSID_PREFIX = "ZTAP-";
    public static final int PORT = 52731;

    public ApServer(Context context) {
        super(context);
        hotspotController = new WifiHotspotController(new File(AppSettings.getInstance().getMusicDir()));
        hotspotController.addCallback(new FileCallback() {
            public void onFileReceived(String path) {
            }

            public void onDeviceConnected(DeviceInfo who) {
                setState(HotspotState.CONNECTED);
            }

            public void onDeviceDisconnected(DeviceInfo who) {
                setState(HotspotState.IDLE);
            }
        });
    }

    /** Introduces this phone, opens the hotspot and starts waiting for the peer. */
    public void setDeviceProfile(DeviceProfile profile) {
        hotspotController.setDeviceProfile(profile);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = SSID_PREFIX + profile.getName();
        setOpenKeyManagement(config);
        wifiManager.setWifiApEnabled(config, true);
        try {
            hotspotController.listen(PORT);
            setState(HotspotState.CONNECTING);
            acquireLock();
        } catch (IOException e) {
            Logger.debug("WifiAp", "listen: " + e);
        }
    }

    /** This phone only receives. */
    @Override
    public boolean doStartSharing(ShareFile file) {
        return false;
    }

    @Override
    public void release() {
        super.release();
        wifiManager.setWifiApState(false);
    }
}
