/*
 * Base for a hotspot that shares files. Subclasses must assign hotspotController before the
 * callback, file or release methods run, since those forward straight to it and nothing here
 * assigns it. startSharing hands off to the subclass's doStartSharing. State starts at IDLE,
 * changes only through setState, and release returns it there after closing the controller and
 * freeing the lock.
 */
package com.zaltatro.framework.transfer;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import com.zaltatro.common.utils.LockManager;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.framework.transfer.core.WifiAp;
import com.zaltatro.framework.transfer.wifi.WifiApManager;
import com.zaltatro.framework.transfer.wifi.share.ShareFile;
import com.zaltatro.framework.transfer.wifi.share.ShareFileInfo;
import com.zaltatro.framework.transfer.wifi.share.WifiHotspotController;

public abstract class AbstractWifiAp implements WifiAp {

    protected final Context context;
    protected final WifiApManager wifiManager;
    protected WifiHotspotController hotspotController;
    protected HotspotState state = HotspotState.IDLE;

    /**
     * One lock per instance, taken from the shared LockManager; acquireLock and releaseLock wrap
     * it for subclasses.
     */
    private LockManager.Lock lockHelper = LockManager.getInstance().createLock();

    protected AbstractWifiAp(Context context) {
        // The application context is kept so that a passed-in Activity is not held for the
        // hotspot's lifetime.
        this.context = context.getApplicationContext();
        this.wifiManager = new WifiApManager(this.context);
    }

    public void addCallback(FileCallback callback) {
        hotspotController.addCallback(callback);
    }

    public void removeCallback(FileCallback callback) {
        hotspotController.removeCallback(callback);
    }

    public void addStateCallback(StateCallback callback) {
        hotspotController.addStateCallback(callback);
    }

    public HotspotState getState() {
        return state;
    }

    public WifiInfo getWifiInfo() {
        return wifiManager.getWifiInfo();
    }

    public boolean addFile(ShareFile file) {
        return hotspotController.addFile(file);
    }

    public boolean startSharing(ShareFile file) {
        // The public entry point stays fixed while each subclass supplies its own start logic.
        return doStartSharing(file);
    }

    public abstract boolean doStartSharing(ShareFile file);

    /** Cancels the file while it is queued or moving; a delivered one is only forgotten. */
    public void removeShareFile(ShareFile file) {
        hotspotController.removeFile(file);
    }

    public ShareFileInfo getFileInfo(String key) {
        return hotspotController.getFileInfo(key);
    }

    /** Ends the link and its transfers. */
    public void release() {
        // The controller is closed first so transfers end before the lock is freed and the state
        // reads IDLE.
        hotspotController.close();
        releaseLock();
        setState(HotspotState.IDLE);
    }

    protected void acquireLock() {
        lockHelper.acquire();
    }

    protected void releaseLock() {
        lockHelper.release();
    }

    protected void setOpenKeyManagement(WifiConfiguration wifiConfig) {
        // Sets KeyMgmt.NONE for an open network; bits already set in the mask stay set.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }


    protected void setState(HotspotState state) {
        // Every transition is logged, which makes the state sequence traceable.
        Logger.debug("WifiAp", "state : " + state);

        this.state = state;
    }
}
