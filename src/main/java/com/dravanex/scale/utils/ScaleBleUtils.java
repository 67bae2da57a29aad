package com.dravanex.scale.utils;

import com.dravanex.qnble.scanner.ScanResult;

import java.util.Arrays;

/**
 * Reads a scale's advertisement: manufacturer data of company 0xFFFF,
 * [type][flags][model u16][state][weight u16][r50 u16][seq].
 */
public class ScaleBleUtils {
    public static final int COMPANY_ID = 0xFFFF;
    public static final int PAYLOAD_LENGTH = 10;
    private static final int[] TYPES = {100, 101, 120, 121, 123, 124, 130, 140, 160};

    /** null when the advertisement has no such data. */
    public static byte[] payload(ScanResult result) {
        return result == null || result.getScanRecord() == null ? null : result.getScanRecord().getManufacturerSpecificData(COMPANY_ID);
    }

    /** 0 without a payload. */
    public static int checkScaleType(ScanResult result) {
        byte[] payload = payload(result);
        return payload == null || payload.length == 0 ? 0 : payload[0] & 0xFF;
    }

    public static boolean isQNScale(ScanResult result) {
        return Arrays.binarySearch(TYPES, checkScaleType(result)) >= 0;
    }
}
