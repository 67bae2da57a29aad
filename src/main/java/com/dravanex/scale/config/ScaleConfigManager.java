package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

/**
 * Holds the scale settings that connect calls set and the decoders read.
 */
public class ScaleConfigManager {
    private static final ScaleConfigManager instance = new ScaleConfigManager();
    private BleScaleConfig scaleConfig = new BleScaleConfig();

    public static ScaleConfigManager getInstance() {
        return instance;
    }

    public BleScaleConfig getScaleConfig() {
        return scaleConfig;
    }

    public void setScaleConfig(BleScaleConfig scaleConfig) {
        this.scaleConfig = scaleConfig;
    }
}
