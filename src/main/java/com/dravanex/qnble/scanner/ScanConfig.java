package com.dravanex.qnble.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * Settings of the SDK's BLE scan: low-latency mode, each advertisement reported at once.
 */
public class ScanConfig {
    private final int scanMode;

    private ScanConfig(int scanMode) {
        this.scanMode = scanMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    ScanSettings toSettings() {
        return new ScanSettings.Builder().setScanMode(scanMode).setReportDelay(0).build();
    }

    public static class Builder {
        public ScanConfig build() {
            return new ScanConfig(ScanSettings.SCAN_MODE_LOW_LATENCY);
        }
    }
}
