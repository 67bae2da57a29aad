package com.qn.device.out;

import com.qn.device.constant.QNUnit;

/**
 * Settings an app gives a BLE kitchen scale (setBleKitchenDeviceConfig); written to the scale on connect.
 */
public class QNBleKitchenConfig {
    private int unit = QNUnit.UNIT_G;
    private boolean beep = true;
    private int precision = 1;

    public int getUnit() {
        return unit;
    }

    /**
     * A kitchen unit of QNUnit (UNIT_G, UNIT_ML, UNIT_OZ, UNIT_LB_OZ).
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    public boolean isBeep() {
        return beep;
    }

    public void setBeep(boolean beep) {
        this.beep = beep;
    }

    public int getPrecision() {
        return precision;
    }

    /**
     * Decimal places the scale shows.
     */
    public void setPrecision(int precision) {
        this.precision = precision;
    }
}
