package com.qn.device.listener;

import com.qn.device.constant.QNBLEState;

/**
 * Receives the phone's Bluetooth adapter state changes.
 */
public interface QNBleStateListener {
    void onBleSystemState(QNBLEState state);
}
