/*
 * Packs a long into eight big-endian bytes and unpacks them again.
 */
package com.zaltatro.common.utils;

/**
 * Longs to and from 8 bytes, most significant first.
 */
public class ByteUtil {

    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        // Fills from the last byte backward, e.g. 258 ends ...,1,2.
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // The mask stops negative bytes sign-extending; arrays shorter than eight throw.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
