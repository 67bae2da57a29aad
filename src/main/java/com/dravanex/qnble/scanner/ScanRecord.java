package com.dravanex.qnble.scanner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A raw BLE advertisement split into the AD structures the SDK reads: local name, manufacturer data.
 */
public class ScanRecord {
    private final byte[] bytes;
    private final Map<Integer, byte[]> manufacturerData = new HashMap<>();
    private String deviceName;

    private ScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Structures are [len][AD type][len - 1 bytes]; null when one runs past the end. */
    public static ScanRecord parseFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ScanRecord record = new ScanRecord(bytes);
        int len;
        for (int i = 0; i < bytes.length && (len = bytes[i] & 0xFF) > 0; i += len + 1) {// 0: padding
            if (i + len >= bytes.length) {
                return null;
            }
            int type = bytes[i + 1] & 0xFF;
            if (type == 0x08 || type == 0x09) {
                record.deviceName = new String(bytes, i + 2, len - 1, StandardCharsets.UTF_8);
            } else if (type == 0xFF && len >= 3) {// company id little-endian, then the payload
                record.manufacturerData.put((bytes[i + 2] & 0xFF) | (bytes[i + 3] & 0xFF) << 8,
                        Arrays.copyOfRange(bytes, i + 4, i + 1 + len));
            }
        }
        return record;
    }

    public byte[] getManufacturerSpecificData(int companyId) {
        return manufacturerData.get(companyId);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
