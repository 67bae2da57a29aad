package com.dravanex.scale.decoder.ble.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Firmware update protocol: fed the link's events, it decides what to write next.
 */
public interface OTADecoder {
    void decode(UUID uuid, byte[] data);

    void onMtuChanged(int mtu);

    void postCommandStart();

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
