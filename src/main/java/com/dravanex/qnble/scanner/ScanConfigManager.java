package com.dravanex.qnble.scanner;

/**
 * Holds the ScanConfig that BleScanService scans with (initSdk installs it).
 */
public class ScanConfigManager {
    private static final ScanConfigManager instance = new ScanConfigManager();
    private ScanConfig config = ScanConfig.builder().build();

    public static ScanConfigManager getInstance() {
        return instance;
    }

    public ScanConfig getConfig() {
        return config;
    }

    public void setConfig(ScanConfig config) {
        this.config = config;
    }
}
