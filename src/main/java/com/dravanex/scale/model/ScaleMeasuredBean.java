package com.dravanex.scale.model;

import java.io.Serializable;

/**
 * One measurement and the user it was taken for, as it travels in broadcasts.
 */
public class ScaleMeasuredBean implements Serializable {
    private BleScaleData data;
    private BleUser user;

    public ScaleMeasuredBean(BleScaleData data, BleUser user) {
        this.data = data;
        this.user = user;
    }

    public BleScaleData getData() {
        return data;
    }

    public BleUser getUser() {
        return user;
    }
}
