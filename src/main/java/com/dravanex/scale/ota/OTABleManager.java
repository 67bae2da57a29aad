/*
 * Adapts BleManager to firmware updates. requestMtu asks for a 247-byte MTU only when the
 * callbacks report OTA support, and writeData writes characteristics of one fixed OTA service. MTU
 * and write completions are forwarded to the callbacks, which must implement OTABleManagerCallback
 * because callbacks() casts to it. Each finished write also triggers sendProgress.
 */
package com.dravanex.scale.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.QNBleConst;

import java.util.UUID;

/**
 * GATT link for a firmware update: asks for a large MTU and writes to the scale's OTA characteristic.
 */
public class OTABleManager extends BleManager {
    private static final String TAG = "OTABleManager";
    /**
     * 247 fills one 251-byte LE data-length packet after its 4-byte L2CAP header, leaving 244
     * payload bytes per write after the 3-byte ATT header.
     */
    private static final int MTU = 247;
    private static final UUID OTA_SERVICE = UUID.fromString(QNBleConst.UUID_IBT_SERVICES);

    /**
     * What the update link reports besides the plain link events.
     */
    public interface OTABleManagerCallback extends BleManager.BleManagerCallbacks {
        void onMtuChanged(int mtuSize);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        boolean isSupportOTA();

        void sendProgress();
    }

    public OTABleManager(Context context) {
        super(context);
    }

    private OTABleManagerCallback callbacks() {
        return (OTABleManagerCallback) mCallbacks;
    }

    public void requestMtu() {
        if (!callbacks().isSupportOTA()) {
            QNLogUtils.error(TAG, "requestMtu--设备不支持OTA");
            return;
        }
        requestMtu(MTU);
    }

    public boolean writeData(UUID characteristic, byte[] data) {
        return writeCharacteristic(OTA_SERVICE, characteristic, data);
    }

    @Override
    protected void onMtuChanged(int mtu) {
        callbacks().onMtuChanged(mtu);
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        callbacks().onCharacteristicWrite(gatt, characteristic);
        callbacks().sendProgress();
    }
}
