package com.qn.device.listener;

import com.qn.device.out.QNBleKitchenDevice;

/**
 * Weights, states and errors of a kitchen scale.
 */
public interface QNBleKitchenDataListener {
    void onGetBleKitchenWeight(QNBleKitchenDevice device, double weight, int unit);

    void onBleKitchenStateChange(QNBleKitchenDevice device, int state);

    void onBleKitchenError(QNBleKitchenDevice device, int code);
}
