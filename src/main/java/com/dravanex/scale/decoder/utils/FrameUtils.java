package com.dravanex.scale.decoder.utils;

/**
 * The one frame layout every scale protocol here uses: [cmd][len][payload...][sum], len being
 * the whole frame's length and sum the low byte of the sum of all bytes before it. Numbers are
 * big-endian.
 */
public class FrameUtils {

    public static byte[] build(int cmd, int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) cmd;
        frame[1] = (byte) frame.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = (byte) payload[i];
        }
        frame[frame.length - 1] = sum(frame, frame.length - 1);
        return frame;
    }

    public static boolean isValid(byte[] frame) {
        return frame != null && frame.length >= 3 && (frame[1] & 0xFF) == frame.length
                && frame[frame.length - 1] == sum(frame, frame.length - 1);
    }

    public static int u16(byte[] frame, int offset) {
        return ((frame[offset] & 0xFF) << 8) | (frame[offset + 1] & 0xFF);
    }

    public static long u32(byte[] frame, int offset) {
        return ((long) u16(frame, offset) << 16) | u16(frame, offset + 2);
    }

    /**
     * Two payload bytes of a number, for build.
     */
    public static int[] u16Bytes(int value) {
        return new int[]{(value >> 8) & 0xFF, value & 0xFF};
    }

    private static byte sum(byte[] data, int end) {
        int sum = 0;
        for (int i = 0; i < end; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }
}
