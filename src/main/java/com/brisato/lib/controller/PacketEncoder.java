package com.brisato.lib.controller;

/**
 * Encodes event fields for the controller packet format: one byte for the player order, four
 * big-endian bytes for an event identify code.
 */
public final class PacketEncoder {
    private PacketEncoder() {
    }

    public static byte encodePlayerOrder(int playerOrder) {
        // Only the low 8 bits are kept: 256 encodes as 0, and orders from 128 to 255 become
        // negative bytes.
        return (byte) playerOrder;
    }

    public static byte[] encodeIdentify(int identify) {
        // Most significant byte first: 0x01020304 gives 01 02 03 04.
        return new byte[]{(byte) (identify >>> 24), (byte) (identify >>> 16), (byte) (identify >>> 8), (byte) identify};
    }
}
