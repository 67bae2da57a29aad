package com.qn.device.out;

/**
 * Holds the kitchen scale settings the app set last (defaults until then).
 */
public class KitchenConfigManager {
    private static final KitchenConfigManager instance = new KitchenConfigManager();
    private QNBleKitchenConfig config = new QNBleKitchenConfig();

    public static KitchenConfigManager getInstance() {
        return instance;
    }

    public QNBleKitchenConfig getConfig() {
        return config;
    }

    /**
     * null restores the defaults.
     */
    public void setConfig(QNBleKitchenConfig config) {
        this.config = config == null ? new QNBleKitchenConfig() : config;
    }
}
