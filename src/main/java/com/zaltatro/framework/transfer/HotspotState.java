/*
 * The link's states: idle, being set up, and linked with the peer.
 */
package com.zaltatro.framework.transfer;

public enum HotspotState {
    IDLE, CONNECTING, CONNECTED
}
