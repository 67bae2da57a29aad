package com.qn.device.listener;

/**
 * Implemented by an app that owns the BLE link: the protocol handler asks it to write.
 */
public interface QNBleProtocolDelegate {
    void writeCharacteristicValue(String serviceUUID, String characteristicUUID, byte[] data);
}
