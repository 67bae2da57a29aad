/*
 * Connection callbacks, each receiving the QNBleDevice concerned; only onConnectError adds an int
 * code.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * Connection events of the current device.
 */
public interface QNBleConnectionChangeListener {
    void onConnecting(QNBleDevice device);

    void onConnected(QNBleDevice device);

    void onServiceSearchComplete(QNBleDevice device);

    void onStartInteracting(QNBleDevice device);

    void onDisconnected(QNBleDevice device);

    void onConnectError(QNBleDevice device, int errorCode);
}
