package com.qn.device.out;

/**
 * What a WSP scale shows a user: the indicator on the display, and whether it measures body fat.
 */
public class QNIndicateConfig {
    private boolean showIndicator = true;
    private boolean measureFat = true;

    public boolean isShowIndicator() {
        return showIndicator;
    }

    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    public boolean isMeasureFat() {
        return measureFat;
    }

    public void setMeasureFat(boolean measureFat) {
        this.measureFat = measureFat;
    }
}
