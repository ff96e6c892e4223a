/*
 * Called after a scan that found at least one peer hotspot.
 */
package com.zaltatro.framework.transfer.wifi;

public interface OnPeerFoundListener {

    void onPeerFound();
}
