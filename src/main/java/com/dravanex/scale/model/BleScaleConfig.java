package com.dravanex.scale.model;

/**
 * Settings the SDK sends to every scale: the unit it shows (0 kg, 1 lb, 2 jin, 3 st:lb, 4 st).
 */
public class BleScaleConfig {
    private int scaleUnit;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
