package com.qn.device.out;

import com.qn.device.constant.QNUnit;

/**
 * App settings that scanning and connecting read: unit, GPS check, enhanced advertising, scan duration.
 */
public class QNConfig {
    private int unit = QNUnit.UNIT_KG;
    private boolean notCheckGPS;
    private boolean enhanceBleBroadcast;
    private int duration;

    /** QNUnit code the scale should show. */
    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }

    /** Scan time in ms; 0 scans until stopped. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
