/*
 * Static helpers shared by the scanners: log writes to standard error, abort logs and then throws
 * IllegalStateException, and the pack and byte helpers join or split big-endian halves.
 */
package com.produvia.eprServer;

public final class eprUtils {
    public static void log(String message) {
        System.err.println(message);
    }

    public static void abort(String message) {
        log(message);
        throw new IllegalStateException(message);
    }

    public static short pack16(byte high, byte low) {
        // The masks stop sign extension: pack16((byte) 0x12, (byte) 0xff) gives 0x12ff, where an
        // unmasked 0xff would spread to 0xffff.
        return (short) (((high & 0xff) << 8) | (low & 0xff));
    }

    public static int pack32(short high, short low) {
        return ((high & 0xffff) << 16) | (low & 0xffff);
    }

    public static byte lsb(short value) {
        return (byte) value;
    }

    public static byte msb(short value) {
        return (byte) (value >> 8);
    }
}
