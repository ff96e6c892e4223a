package com.zaltatro.framework.transfer.core;

/**
 * The current link with the peer phone; AbstractWifiAp is its one implementation.
 */
public interface WifiAp {
}
